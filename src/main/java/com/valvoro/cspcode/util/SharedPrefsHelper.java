/*
 * Process-wide singleton over one SharedPreferences file that stores and reads the types
 * SharedPreferences supports, picking the typed call from the runtime class of the value or of the
 * default. open must be called first: it selects the file, keeps its name in the static
 * saveFileName for later opens, and creates the editor that put commits through. Calls to put or
 * get before open throw NullPointerException.
 */
package com.valvoro.cspcode.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
	public static String saveFileName="an_gcc_save_data";
	private Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private SharedPrefsHelper(Context context){
		this.context=context;
	}
	private static volatile SharedPrefsHelper instance;
	/**
	 * Double-checked locking on the volatile field; only the first caller's context is kept, and
	 * contexts passed in later calls are ignored.
	 */
	public static SharedPrefsHelper getInstance(Context context){
		if(instance==null){
			synchronized (SharedPrefsHelper.class) {
				if(instance==null){
					instance=new SharedPrefsHelper(context);
				}
			}
		}
		return instance;
	}
	/**
	 * @Desc:初始化
	 */
	public SharedPrefsHelper open(String fileName,int mode){
		// A null or empty name reuses the previously opened file name.
		if(fileName!=null && !fileName.isEmpty()){
			saveFileName=fileName;
		}
		if(mode==Context.MODE_PRIVATE){
			prefs = context.getSharedPreferences(saveFileName, Context.MODE_PRIVATE);
		}else{
			prefs=context.getSharedPreferences(saveFileName, mode);
		}
		editor = prefs.edit();
		return this;
	}
	/**
	 * 存储数据
	 */
	public boolean put(String key,Object value){
		if(editor==null)throw new NullPointerException("请先初始化：init");
		if(key==null&&key.isEmpty())
			return false;
		if(null==value)
			return false;
		if (value instanceof Boolean) {
			editor.putBoolean(key, (boolean) value);
		}else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		}else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		}else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		}else if (value instanceof String) {
			editor.putString(key, (String) value);
		}else{
			return false;
		}
		// commit writes synchronously, so put blocks until the change has been written.
		editor.commit();
		return true;
	}
	/**
	 * @Desc 取出数据
	 * @param defaultValue 不存在时返回的默认值，其类型决定读取方式
	 */
	public Object get(String key,Object defaultValue){
		if(prefs==null)throw new NullPointerException("请先初始化：init");
		if(key==null&&key.isEmpty())
			return null;
		if(null==defaultValue)
			return null;
		// SharedPreferences throws ClassCastException when the stored type differs from the
		// default's type, for example get(k, 0) after put(k, 5L).
		if (defaultValue instanceof Boolean) {
			return prefs.getBoolean(key, (Boolean) defaultValue);
		}
		if (defaultValue instanceof Float) {
			return prefs.getFloat(key, (Float) defaultValue);
		}
		if (defaultValue instanceof Integer) {
			return prefs.getInt(key, (Integer) defaultValue);
		}
		if (defaultValue instanceof Long) {
			return prefs.getLong(key, (Long) defaultValue);
		}
		if (defaultValue instanceof String) {
			return prefs.getString(key, (String) defaultValue);
		}
		return null;
	}
}
