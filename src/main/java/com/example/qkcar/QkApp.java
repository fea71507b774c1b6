/*
 * Start-up screen. It makes sure the QKTB table holds its settings row, loads that row into the
 * static qdinstance that the other screens share, applies the saved locale, and then opens the
 * main screen when auto-load is set or the device scan screen otherwise.
 */
package com.example.qkcar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import java.util.Locale;

public class QkApp extends Activity {
	private DatabaseHelper dbHelper;//数据库操作器
	/**
	 * Process-wide settings object that other activities read and change directly.
	 */
	public static qkdata qdinstance = new qkdata();//保存数据的实例
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dbHelper  = new DatabaseHelper(this);  //创建sqlilte数据库帮助器
		addData();//新增数据
		selectData();//查询数据
		switchLanguage(qdinstance.iLanguage, this);
		if (qdinstance.autoLoad) {
			Intent intent = new Intent(this, QKCARMainActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, DeviceScanActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Changes the locale of the app's shared Resources configuration in place, so it also applies
	 * to activities started afterwards.
	 */
	public static void switchLanguage(Locale language, Activity obj) {
		Resources resources = obj.getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		config.locale = language;
		resources.updateConfiguration(config, dm);
	}
	/*
	 * 新增一条数据
	 */
	public boolean addData(){
		// Counts the rows first and inserts the default row fid=1 only when the table is empty, so
		// later starts keep the saved settings.
		SQLiteDatabase db = dbHelper .getWritableDatabase();
		int _count = 0;
		boolean isSucess = true;
		String sql="select count(*) as icount from QKTB";
		Cursor cursor=db.rawQuery(sql, null);
		if(cursor.moveToNext()){
			_count = cursor.getInt(cursor.getColumnIndex("icount"));
			if (_count==0) {
				sql = "insert into QKTB(fid,remPassword,autoLoad,strPassword,iLanguage,deviceName,deviceAddress)" +
						" values (1,0,0,'000000',1,'','')";
				try{
					db.execSQL(sql);
					db.close();
				}
				catch(SQLException e)
				{
					// Only a failed insert returns false; a table that already has rows returns
					// true.
					isSucess = false;
				}
			}
		}
		cursor.close();
		return isSucess;
	}
	/*
	 * 查询全部数据
	 */
	public void selectData(){
		// Loads every row, so the last row wins. Language code 1 maps to Chinese and 2 to English;
		// any other value keeps the locale qdinstance already has. Any nonzero flag value counts
		// as true.
		SQLiteDatabase db =dbHelper .getReadableDatabase();
		String[] columns = new String[]{"remPassword","autoLoad","strPassword","iLanguage","deviceName","deviceAddress"};
        Cursor c = db.query("QKTB", columns, null, null, null, null, null);
        int _remPassword = 0;
        while(c.moveToNext()){
        	_remPassword  = c.getInt(c.getColumnIndex("remPassword"));
        	if (_remPassword==0) {
				qdinstance.remPassword = false;
			}else {
				qdinstance.remPassword = true;
			}
        	int _autoLoad  = c.getInt(c.getColumnIndex("autoLoad"));
        	if (_autoLoad==0) {
				qdinstance.autoLoad = false;
			}else {
				qdinstance.autoLoad = true;
			}
        	qdinstance.strPassword  = c.getString(c.getColumnIndex("strPassword"));
        	int _iLanguage  = c.getInt(c.getColumnIndex("iLanguage"));
			if (_iLanguage == 1) {
				qdinstance.iLanguage = Locale.CHINESE;
			} else if (_iLanguage == 2) {
				qdinstance.iLanguage = Locale.ENGLISH;
			}
        	qdinstance.device_name  = c.getString(c.getColumnIndex("deviceName"));
        	qdinstance.device_address  = c.getString(c.getColumnIndex("deviceAddress"));
        }
        c.close();
        db.close();
    }
}
