/*
 * Stores and reads typed values (string, int, long, float) by key through one shared instance.
 * Writes go through the synchronized putObject into Settings.System. Reads ask Settings.System
 * first; if that lookup throws SettingNotFoundException, they fall back to a text file named by
 * the key under WXIM_CACHE on mounted external storage, parsed to the requested type. The public
 * getters turn a null from either source into the caller's default.
 */
package com.alibaba.wxlib.store;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.wxlib.log.BaseLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class PersistManager {

	/**
	 * Type codes passed to getObject and writeSetting; each picks both the Settings.System
	 * accessor and the parse applied to the cached file, so a getter must pass the code whose
	 * boxed type matches its cast.
	 */
	private static final int STRING_TYPE = 0;
	
	private static final int INTEGER_TYPE = 1;
	private static final int LONG_TYPE = 2;
	private static final int FLOAT_TYPE = 3;
	
	private static final String TAG = PersistManager.class.getSimpleName(); 
	
	/**
	 * Eagerly created single instance; putObject synchronizes on it, so all writes made through
	 * getInstance run one at a time.
	 */
	private static final PersistManager instance = new PersistManager();
	
	private PersistManager(){
		
	}
	
	public static PersistManager getInstance(){
		return instance;
	}
	
	public Long getLong(Context context, String key,long defaultValue){
		// A null from getObject, meaning a missing setting and no readable cache file, yields
		// defaultValue; otherwise the boxed Long is returned.
		Long l = (Long)getObject(context,LONG_TYPE, key);
		if(l == null){
			return defaultValue;
		}
		
		return l;
	}
	
	public Float getFloat(Context ctx,String key,Float def){
		Float v =  (Float)getObject(ctx,FLOAT_TYPE, key);
		if(v == null){
			return def;
		}
		return v;
	}
	
	public int getInteger(Context context, String key, int defaultValue){
		Integer i = (Integer)getObject(context,INTEGER_TYPE, key);
		
		if(i == null){
			return defaultValue;
		}
		
		return i;
	}
	
	public String getString(Context context, String key, String defaultValue){
		String result = (String)getObject(context, STRING_TYPE, key);
		
		if(result == null){
			return defaultValue;
		}
		
		return result;
	}
	
	private Object getObject(Context context,int type, String key){
		Object result = null;
		
		try {
			// Settings.System.getString returns null rather than throwing when the key is absent,
			// so string lookups return here and never reach the file fallback; only the numeric
			// accessors throw SettingNotFoundException, caught below.
			if(type == STRING_TYPE){
				return Settings.System.getString(context.getContentResolver(), key);
			}else if(type == INTEGER_TYPE){
				return Settings.System.getInt(context.getContentResolver(), key);
			}else if(type == LONG_TYPE){
				return Settings.System.getLong(context.getContentResolver(), key);
			}else if(type == FLOAT_TYPE){
				return Settings.System.getFloat(context.getContentResolver(),key);
			}
		} catch (Settings.SettingNotFoundException e) {
			
		}
		
		// Not in the settings db: fall back to the cache file on external storage
		String storageState = Environment.getExternalStorageState();
		// The cache file is read only while external storage is mounted; otherwise result stays
		// null and the caller gets its default.
		if(Environment.MEDIA_MOUNTED.equals(storageState)){
			File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WXIM_CACHE");
			
			File cacheFile = new File(cacheDir,key);
			
			if(cacheFile.exists()){
				InputStream is = null;
				OutputStream os = null;
				try{
					os = new ByteArrayOutputStream();
					is = new FileInputStream(cacheFile);
					
					// Reads the whole file into memory in 512-byte chunks until read returns -1,
					// so an empty file yields an empty string.
					byte[] buf = new byte[512];
					while(true){
						int rb = is.read(buf);
						if(rb == -1){
							break;
						}
						os.write(buf,0,rb);
					}
					
					// Bytes are decoded with the platform default charset and parsed without
					// trimming; a file holding "42" read as INTEGER gives 42, while "42\n" or an
					// empty file makes parseInt throw.
					if(type == STRING_TYPE){
						result = new String(((ByteArrayOutputStream)os).toByteArray());
					}else if(type == INTEGER_TYPE){
						result = Integer.parseInt(new String(((ByteArrayOutputStream)os).toByteArray()));
					}else if(type == LONG_TYPE){
						result = Long.parseLong(new String(((ByteArrayOutputStream)os).toByteArray()));
					}else if(type == FLOAT_TYPE){
						result = Float.parseFloat(new String(((ByteArrayOutputStream)os).toByteArray()));
					}
				}catch(Exception e){
					// Any read or parse failure is only logged; result stays null, so the getter
					// returns its default.
					BaseLog.e(TAG, e);
				}finally{
					if(is != null){
						try{is.close();}catch(IOException e){}
					}
					if(os != null){
						try{os.close();}catch(IOException e){}
					}
				}
			}
			
			
		}
		
		return result;
	}
	
	public void putLong(Context context, String key,long value ){
		putObject(context,key,LONG_TYPE,value);
	}
	
	public void putString(Context context,String key, String value){
		putObject(context,key,STRING_TYPE, value);
	}
	
	public void putInt(Context context, String key, int value){
		putObject(context,key, INTEGER_TYPE, value);
	}
	
	public void putFloat(Context ctx,String key, float value){
		putObject(ctx,key,FLOAT_TYPE,value);
	}
	
	
	/**
	 * The boolean from writeSetting is discarded, so callers cannot tell whether the write
	 * succeeded.
	 */
	private synchronized void putObject(Context context, String key,int type, Object value){
		writeSetting(context, key, type, value);
	}
	
	/**
	 * The put methods autobox their primitive argument, so value is an Integer, Long or Float
	 * matching type and the casts hold; an unknown type code returns false.
	 */
	private boolean writeSetting(Context context, String key, int type,Object value){
		boolean result = false;
		
		if(type == STRING_TYPE){
			result = Settings.System.putString(context.getContentResolver(),key,(String)value);
		}
		else if(type == INTEGER_TYPE){
			result = Settings.System.putInt(context.getContentResolver(), key, (Integer)value);
		}
		else if(type == FLOAT_TYPE){
			result = Settings.System.putFloat(context.getContentResolver(), key, (Float)value);
		}
		else if(type == LONG_TYPE){
			result = Settings.System.putLong(context.getContentResolver(), key, (Long)value);
		}
		
		return result;
	}
	
	private void writeSdcard(String key, Object value){			
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)){
			File cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WXIM_CACHE");
			
			File cacheFile = new File(cacheDir,key);
			
			// mkdir creates only the WXIM_CACHE level and relies on the storage root already
			// existing.
			File parent = cacheFile.getParentFile();
			if(!parent.exists()){
			    parent.mkdir();
			}
			
			if(!cacheFile.exists()){
				try {
					cacheFile.createNewFile();
				} catch (IOException e) {
					BaseLog.e(TAG, e);
					return;
				}
			}
			
			FileLock lock = null;
			RandomAccessFile raf = null;
			
			try{
				raf = new RandomAccessFile(cacheFile,"rw");
				// Exclusive lock over the whole range, so another process locking the same file
				// cannot interleave with the truncate and write.
				lock = raf.getChannel().lock(0L,Long.MAX_VALUE,false);
				// Truncating first keeps a shorter value from leaving old trailing bytes;
				// overwriting "1234" with 56 leaves "56", which getObject's LONG branch parses
				// back as 56.
				raf.setLength(0);
				
				// Encodes value.toString() with the default charset, matching the decoding in
				// getObject.
				raf.write(value.toString().getBytes());
				
			}catch(Exception e){
				BaseLog.e(TAG, e);
			}finally{
				if(lock != null){ try{lock.release();}catch(IOException e){}}
				if(raf != null){ try{raf.close();}catch(IOException e){}}
			}
			
		}
			
	}
}
