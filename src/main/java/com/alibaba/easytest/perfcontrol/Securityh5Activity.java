/*
 * Submits a URL check job: the user enters a page URL, sets two options and confirms. The check
 * boxes keep compatibilityEnabled and ergodicEnabled as the strings "true" or "false". These are
 * sent as is, together with the URL, user name and job id, through HttpPoster.postUrlLoad on a
 * worker thread. The worker parses the response and sends 20 or 21 to mainHandler, which shows the
 * success or failure dialog using the result and errorMsg fields the worker wrote.
 */
package com.alibaba.easytest.perfcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.service.UrlConfig;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Securityh5Activity extends Activity {

	
	private Context context;
	private String jobId;
	private String result="301";
	private String username;
	/**
	 * Kept as strings because they go straight to postUrlLoad. Both start as "false", so an
	 * untouched box sends "false".
	 */
	private String compatibilityEnabled="false";
	private String ergodicEnabled="false";
	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_securityh5);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	
    	Display display = this.getWindowManager().getDefaultDisplay();
    	LayoutParams p = getWindow().getAttributes();
    	
		// The window is 90% of the display width; for example, a 720-pixel display gives 648
		// pixels.
		p.width = (int)(display.getWidth()*0.9);
		p.alpha = 1.0f;
		getWindow().setAttributes(p);
				
		// The application context builds every dialog here, so each dialog gets a system-alert
		// window type before it is shown.
		context = this.getApplicationContext();
		 username = LoginApplication.username;
		 
		 jobId = getIntent().getStringExtra("jobid");
		 
		 CheckBox compatibilitycheck = (CheckBox) findViewById(R.id.h5compatibilitycheck);
		 compatibilitycheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					compatibilityEnabled = "true";
				}else{
					compatibilityEnabled = "false";
				}
			} 			 
		 });
		 
		 CheckBox ergodiccheck = (CheckBox) findViewById(R.id.h5ergodiccheck);
		 ergodiccheck.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					ergodicEnabled = "true";
				}else{
					ergodicEnabled = "false";
				}
			} 			 
		 });
		 
		 final EditText urlEdit =(EditText) findViewById(R.id.securityh5checkedit);
		 // Prefills the scheme and puts the cursor after it.
		 urlEdit.setText("http://");
		 Editable etext = urlEdit.getText();
		 int position = etext.length();
		 Selection.setSelection(etext, position);
		 
		 urlEdit.setFocusable(true);
		 Button btnSure = (Button) findViewById(R.id.h5checksure);
		 btnSure.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				
					String linkurl=urlEdit.getText().toString().trim();
					String finaladdress="";
												
					if(linkurl==null||linkurl.equals("")){
						Toast.makeText(getApplicationContext(), "请输入url地址", Toast.LENGTH_SHORT).show();
						urlEdit.setFocusable(true);
					}else{
						if(linkurl.startsWith("http://") ||linkurl.startsWith("https://")){
							finaladdress = linkurl;
						}else{
							finaladdress = "http://"+linkurl;
						}
	
						final AlertDialog dialog = new AlertDialog.Builder(context).create();  
						dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
						Window window = dialog.getWindow();					
						window.setContentView(R.layout.h5uploading);
						TextView uploadtxt =(TextView) window.findViewById(R.id.h5uploadingtxt);
						uploadtxt.setText("正在上传检测任务，请稍等");	
						ImageView  showimg = (ImageView) window.findViewById(R.id.h5uploadingimg);
						Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
						showimg.startAnimation(animation);
						dialog.setCancelable(false);
						
						// Copied into a final local so the anonymous Runnable can read it.
						final String fullUrl = finaladdress;
						new Thread(new Runnable() {
							public void run() {
								result = "301";
								// Both fields are reset on each press so that text from an earlier
								// run is not shown. If the post throws, errorMsg gets the
								// exception's text.
								errorMsg = "";
								try {
									result = HttpPoster.postUrlLoad(fullUrl,UrlConfig.geth5Loadurl(),username, jobId,compatibilityEnabled,ergodicEnabled);
								} catch (ClientProtocolException e) {
									errorMsg = String.valueOf(e);
									dialog.cancel();
									e.printStackTrace();
								} catch (IOException e) {
									errorMsg = String.valueOf(e);
									dialog.cancel();
									e.printStackTrace();
								} catch (JSONException e) {
									errorMsg = String.valueOf(e);
									dialog.cancel();
									e.printStackTrace();	
								}
								
								// If the post threw, result is "301", and the check below
								// reports failure.
								dialog.cancel();
								boolean success = false;
								try {
									JSONObject responseObj = new JSONObject(result);
									// Only a code of 200, whether numeric or a string, counts as
									// success. For example, {"code":500,"data":"busy"} sets
									// errorMsg to "500 busy" and sends 21.
									success = "200".equals(String.valueOf(responseObj.get("code")));
									errorMsg =  String.valueOf(responseObj.get("code"))+" "+String.valueOf(responseObj.get("data"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Success means the response code is 200.
								if(success){		
									Message message = new Message();
									message.what = 20;
									mainHandler.sendMessage(message);						
								}else{							
									Message message = new Message();
									message.what = 21;
									mainHandler.sendMessage(message);						
								}			
							}
						}).start();
					}								
				}
			});		
					
			Button btnNo = (Button) findViewById(R.id.h5checkno);
			btnNo.setOnClickListener(new OnClickListener() {			
						@Override
						public void onClick(View v) {		
							//取消按钮
							Securityh5Activity.this.finish();
						}
					});		
	}
	
	private String errorMsg="";
	/**
	 * Created along with the activity, so messages from the worker are handled on the activity's
	 * thread, where the dialogs can be shown.
	 */
	private Handler mainHandler=new Handler(){  		
	        public void handleMessage(Message msg){  	    	
	    		switch(msg.what){
	    		// Success dialog: its button closes both the dialog and the activity.
	    		case 20:
	    			final AlertDialog dialog = new AlertDialog.Builder(context).create();  
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					Window window = dialog.getWindow();					
					window.setContentView(R.layout.h5upload);
					dialog.setCancelable(false);
																	
					Button knowbutton = (Button) window.findViewById(R.id.h5know);
					knowbutton.setOnClickListener(new OnClickListener() {				
						public void onClick(View v) {	
							dialog.cancel();
							Securityh5Activity.this.finish();
						}
					});      			
	    			break;
	    		// Failure dialog: it shows errorMsg and closes only itself, so the user can edit
	    		// the URL and try again.
	    		case 21:
					final AlertDialog dialog4 = new AlertDialog.Builder(context).create();  
					dialog4.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog4.show();
					Window window4 = dialog4.getWindow();			
					window4.setContentView(R.layout.h5uploadfail);
					dialog4.setCancelable(false);
					
					TextView progresstxt5 = (TextView) window4.findViewById(R.id.notifyprogresstxt);
					progresstxt5.setText("创建任务失败,ErrorMsg:"+errorMsg);
					ImageView progressimg5 = (ImageView) window4.findViewById(R.id.notifyprogressimg);
					progressimg5.setImageDrawable(getResources().getDrawable(R.drawable.warn));
					 
					Button uploadbtn5 = (Button) window4.findViewById(R.id.h5failknow);
					uploadbtn5.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {	
							dialog4.cancel();							
						}
					});
	    			break;
	    		}
		    super.handleMessage(msg);  	    	
	    	}  	  
	};
}
