/*
 * Keeps an in-memory list of chat messages for the current class of the user captured at
 * construction. The list is filled by blocking HTTP GETs whose JSON replies become ChatMsgEntity
 * objects. Read state lives in a per-user SQLite table of (msgid, classid, isnew) rows.
 * setReadedAll stores an isnew 0 row for the list's last message as a read mark, and newMsgCount
 * compares the list against the highest mark. setVoiceReaded and isNotNew store and look up isnew
 * 1 rows for played voice messages, and the database methods read the current class without a null
 * check, so it must be set first.
 */
package com.syrarel.tskapp.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.model.ChatMsgEntity;
import com.syrarel.tskapp.model.UserInfo;
import com.syrarel.tskapp.util.JNIUtil;
import com.syrarel.tskapp.util.URLConnectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	
	/**
	 * Later pages from initChatMsgList go to the front and single messages from getAndAddMsgEntity
	 * go to the end; setReadedAll treats the last entry as the read point. The field is never
	 * reassigned, so the null checks below always pass.
	 */
	private List<ChatMsgEntity> chatMsgList = new ArrayList<ChatMsgEntity>();
	private Context mContext;
	private UserInfo mUser;
	
	private MessageDatabaseHelper mDBHelper;
	
	/**
	 * Filled with class id, page and msgid: class 7, page 2, msgid 130 gives
	 * /message/getMessages/7/2/130.
	 */
	private final String findMsgs = "/message/getMessages/%s/%s/%s";
	
	/**
	 * One database file per user: user id 42 gives my_message_42.sqlite.
	 */
	private String dbName = "my_message_%s.sqlite";
	private int dbVersion = 1;
	
	/**
	 * No key or unique constraint, so the same row can be stored more than once; isnew 0 rows are
	 * read marks and isnew 1 rows are played voice messages.
	 */
	private final String CREAET_TABLE_SQL = "CREATE TABLE IF NOT EXISTS message(msgid integer, classid integer, isnew integer)";
	
	private MessageManager() {
		
	}
	
	/**
	 * The account manager must already hold a user, since its id names the database file; that
	 * user object is kept and read by later calls.
	 */
	public MessageManager(Context context) {
		// Keeping the application context lets the database helper outlive the caller's context.
		mContext = context.getApplicationContext();
		mUser = ManagerFactory.managerFactory().accountManager().getUser();
		String name = String.format(dbName, mUser.getUserID());
		mDBHelper = new MessageDatabaseHelper(mContext,name,null,TskApplication.DBVERSION);
	}
	
	/**
	 * Returns the live list, so callers see and can change the same entries the other methods
	 * modify.
	 */
	public List<ChatMsgEntity> getChatMsgList(){
		return chatMsgList;
	}
	
	/**
	 * Keeps only the last 20 entries: with 25 entries i runs from 4 down to 0 and removes 5; with
	 * 20 or fewer the loop does not run. Removing from the highest index down keeps the lower
	 * indices valid.
	 */
	public void initList(){
		if(chatMsgList != null){
			for(int i=chatMsgList.size()-21;i>=0;i--){
				chatMsgList.remove(i);
			}
		}
	}
	
	/**
	 * Blocks on the GET, then appends the parsed message to the end of the list; a null reply, bad
	 * JSON or a missing field leaves the list unchanged, with the error only printed.
	 */
	public void getAndAddMsgEntity(int msgID){
		String requestURL = "https://apps.classchat.example/message/getMsg/"+msgID;
		String result = URLConnectionUtil.doGet(requestURL);
		JSONObject json;
		if(result!=null){
			try {
				json = new JSONObject(result);
				try {
					chatMsgList.add(toMsgEntity(json));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any missing key or non-numeric field throws, so callers skip that message. Every entity
	 * starts as new, which newMsgCount relies on until setReadedAll clears it.
	 */
	private ChatMsgEntity toMsgEntity(JSONObject jo) throws Exception{
		
		String userid = jo.getString("userid");
		ChatMsgEntity cme = new ChatMsgEntity();
		cme.setMsgid(jo.getInt("msgid"));
		cme.setDate(jo.getString("sendtime"));
		cme.setName(jo.getString("username"));
		cme.setText(jo.getString("content"));
		cme.setNew(true);
		int msgType = jo.getInt("msgtype");
		cme.setType(msgType);
		//voice msg
		if(msgType==1){
			String voiceUrl = jo.getString("voiceurl");
			int voiceTime = jo.getInt("voicetime");
			cme.setVoicetime(voiceTime);
			// The stored voice URL is prefixed with the domain string from JNIUtil.
			cme.setVoiceurl(JNIUtil.getQiNiuDomain()+voiceUrl);
		}
		String sex = jo.getString("sex");
		boolean isStu = jo.getString("isstu").equals("1") ? true : false;
		// A non-numeric sex value throws NumberFormatException here, which callers catch.
		cme.setSex(Integer.valueOf(sex));
		cme.setStu(isStu);
		// mUser is fixed at construction, while the inner check reads the account's user now. A
		// sender matching neither is flagged true, one matching only the current account user is
		// flagged false, and a sender equal to mUser keeps the entity's default.
		if(!userid.equals(mUser.getUserID())){
			if(!userid.equals(ManagerFactory.managerFactory().accountManager().getUser().getUserID())){
				cme.setMsgType(true);
			}else{
				cme.setMsgType(false);
			}
		}
		return cme;
	}
	
	/**
	 * With no arguments it loads page 1 with msgid -1; any arguments must include both page and
	 * msgid, since args[1] is read whenever args has an element. Page 1 replaces the list, other
	 * pages go in front of it. Nothing happens when the user has no current class.
	 */
	public synchronized void initChatMsgList(int ...args){
		
		int page = 1;
		int msgid = -1;
		if(args!=null&&args.length>0){
			page = args[0];
			msgid = args[1];
		}
		
		if(mUser.getCurrentClass()!=null){
			String url = String.format(findMsgs, mUser.getCurrentClass().getClassID(),page,msgid);
			String requestURL = "https://apps.classchat.example"+url;
			String result = URLConnectionUtil.doGet(requestURL);
			// Clearing after the GET returns keeps the old list while the request runs, but a
			// failed page 1 request still leaves the list empty.
			if(chatMsgList!=null&&page==1){
				chatMsgList.clear();
			}
			List<ChatMsgEntity> tempList = new ArrayList<ChatMsgEntity>();
			if(result!=null&&!result.equals("")){
				try {
					JSONArray ja = new JSONArray(result);
					for(int i=0;i<ja.length();i++){
						JSONObject jo = ja.getJSONObject(i);
						try {
							tempList.add(toMsgEntity(jo));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The whole batch goes to index 0 in reply order, ahead of what the list
					// already holds; if the reply is not a JSON array nothing is added.
					chatMsgList.addAll(0, tempList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Counts entries newer than the highest msgid that setReadedAll stored for the class (isnew 0;
	 * a played voice message's row does not count), capped at 99. max() returns a row even when
	 * no rows match, so -1 stays only when the cursor is empty.
	 */
	public int newMsgCount(){
		int cnt = 0;
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		if(chatMsgList!=null){
			Cursor messageCursor = sd.rawQuery("select max(msgid) from message where classid=? and isnew=0",
					new String[]{mUser.getCurrentClass().getClassID()+""});
			// With no mark the loop counts every entry, new or not. Otherwise only new entries
			// above the mark count: mark 120 with new entries 118, 121 and 125 gives 2.
			int msgid = -1;
			if(messageCursor.moveToNext()){
				msgid = messageCursor.getInt(0);
			}
			for(int i=0;i<chatMsgList.size();i++){
				ChatMsgEntity cme = chatMsgList.get(i);
				if(msgid==-1){
					cnt++;
				}else{
					if(cme.isNew()){
						if(cme.getMsgid()>msgid){
							cnt++;
						}
					}
				}
			}
		}
		// Capped, so 150 qualifying entries report 99.
		if(cnt>99){
			cnt=99;
		}
		sd.close();
		return cnt;
	}
	
	
	/**
	 * Returns true once setVoiceReaded has stored a row for this message in the current class; the
	 * query already requires isnew=1, so any matching row gives true.
	 */
	public boolean isNotNew(String msgid){
		String classid = mUser.getCurrentClass().getClassID()+"";
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery("select isnew from message where classid=? and msgid = ? and isnew=1", 
				new String[]{classid,msgid});
		if(cursor.moveToNext()){
			int nw = cursor.getInt(0);
			if(nw==1){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Deletes the message's earlier played row first, so this path leaves one such row for the
	 * class and message; a row of setReadedAll stays.
	 */
	public void setVoiceReaded(String msgid){
		String classid = mUser.getCurrentClass().getClassID()+"";
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		Cursor cursor = sd.rawQuery("select * from message where classid=? and msgid = ?", 
				new String[]{classid,msgid});
		if(cursor.moveToNext()){
			sd.delete("message", "classid=? and msgid=? and isnew=1", new String[]{classid,msgid});
		}
		ContentValues values = new ContentValues();
		// msgid and classid go in as strings; the columns' integer affinity stores numeric text as
		// integers.
		values.put("msgid", msgid);
		values.put("classid", classid);
		values.put("isnew", 1);
		// insert returns the new row id, or -1 on failure, and that value is only printed.
		System.out.println(sd.insert("message", null, values));
		sd.close();
	}
	
	/**
	 * Clears the new flag on every entry, then stores the last entry's msgid as the class's read
	 * mark unless that exact mark exists; an empty list does nothing. For example, a last msgid of
	 * 130 in class 7 stores (130, 7, 0), and newMsgCount then counts only later new entries above
	 * 130.
	 */
	public void setReadedAll(){
		if(chatMsgList!=null&&chatMsgList.size()>0){
			SQLiteDatabase sd = mDBHelper.getWritableDatabase();
			for(int i=0;i<chatMsgList.size();i++){
				ChatMsgEntity cme = chatMsgList.get(i);
				if(cme.isNew()){
					cme.setNew(false);
				}
			}
			ChatMsgEntity cme = chatMsgList.get(chatMsgList.size()-1);
			String classid = mUser.getCurrentClass().getClassID()+"";
			String msgid = cme.getMsgid()+"";
			Cursor cursor = sd.rawQuery("select * from message where classid = ? and msgid = ? and isnew = 0",
					new String[]{classid,msgid});
			if(cursor.moveToNext()){
				return;
			}
			ContentValues values = new ContentValues();
			values.put("msgid", msgid);
			// A class id that is not numeric after trimming throws NumberFormatException.
			values.put("classid", Integer.valueOf(classid.trim()));
			values.put("isnew", 0);
			sd.insert("message", null, values);
			sd.close();
		}
	}
	
	/**
	 * Inner class, so onCreate can use the outer table statement.
	 */
	class MessageDatabaseHelper extends SQLiteOpenHelper{
		
		
		public MessageDatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL(CREAET_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
}
