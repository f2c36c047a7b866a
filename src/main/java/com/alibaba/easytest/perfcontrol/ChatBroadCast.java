/*
 * Receives broadcasts whose action is com.alibaba.easytest.service and appends the list of string
 * maps carried under the "perfGet" extra to one static list shared by every instance. It then
 * drops entries from the front until at most 180 remain.
 */
package com.alibaba.easytest.perfcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatBroadCast extends  BroadcastReceiver {

	 public  static  ArrayList<HashMap<String, String>> myArrayList=new ArrayList<HashMap<String,String>>();

	public ArrayList<HashMap<String, String>> getMyArrayList() {
		return myArrayList;
	}

	public void setMyArrayList(ArrayList<HashMap<String, String>> myArrayList) {
		ChatBroadCast.myArrayList = myArrayList;
	}

	@Override
	@SuppressWarnings("unchecked")
   public void onReceive(Context context, Intent intent) {
     //获取Action
	   if("com.alibaba.easytest.service".equals(intent.getAction())){
           Bundle bundle = new Bundle();
           bundle=intent.getExtras();
          myArrayList.addAll((ArrayList<HashMap<String, String>>)bundle.get("perfGet"));
          int size = myArrayList.size();
          // 只保留最近的180条数据，从最旧的开始删除
          for (int i = myArrayList.size() - 180; i > 0; i--) {
        	  // Suppose the list holds 200 entries. The loop then runs 20 times, each pass
        	  // removing index 0, so the newest 180 entries are kept. At 180 or fewer entries the
        	  // loop does not run.
        	  myArrayList.remove(0);
          }
	   }
     
    }
}
