/*
 * Lets the user pick an installed app and submit it as an upload job, either by sending that app's
 * local APK file or by sending a download URL. onCreate fills a spinner with processes from
 * ProcessHelper and preselects the package passed in the intent. It keeps selectedPackage and
 * appLocalAddress in step with the spinner by looking up paths in the map built by
 * getInstalledApp. The confirm button posts the job through HttpPoster on a worker thread, which
 * then sends message 10 or 11 to mainhandler. mainhandler shows the success or failure dialog,
 * using the result and errorMsg fields that the worker wrote.
 */
package com.alibaba.easytest.perfcontrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.BitmapUtil;
import com.alibaba.easytest.device.ProcessInfo;
import com.alibaba.easytest.device.ProcessHelper;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.service.UrlConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SecuritySelectActivity extends TBSActivity {
	
	private String selectedPackage;
	/**
	 * Maps package name to APK path for non-system apps, and is filled once in onCreate. A package
	 * with no entry yields a null appLocalAddress.
	 */
	private HashMap installedPackages;
	/**
	 * APK path of selectedPackage, or null when that package is not in installedPackages. It is
	 * read by both upload branches.
	 */
	private String appLocalAddress;
	private ProcessInfo[] appsvalues;
	private Spinner mySpinner;
	private Context mycontext;
	private String jobid;
	private String username;
	/**
	 * Raw response body of the last upload, written and parsed on the worker thread.
	 */
	private String result = "301";
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_select);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	
    	Display display = this.getWindowManager().getDefaultDisplay();
    	LayoutParams p = getWindow().getAttributes();
    	
		// Sets the window to 90% of the display width; for example, a 1080-pixel-wide display
		// gives a 972-pixel-wide window.
		p.width = (int)(display.getWidth()*0.9);
		p.alpha = 1.0f;
		getWindow().setAttributes(p);
		
		// The application context builds every dialog in this class, which is why each dialog gets
		// a system-alert window type before it is shown.
		mycontext = this.getApplicationContext();
		 username = LoginApplication.username;
			
		// The array backs both the adapter and the index search below, so spinner positions and
		// array indexes match.
		appsvalues=new ProcessHelper().getActiveProcessFromPackages(mycontext,true).toArray(new ProcessInfo[0]);
		myAdapter = new MySimpleAdapter(this, appsvalues);
		mySpinner = (Spinner) findViewById(R.id.secrutiysapkaddress);
		mySpinner.setAdapter(myAdapter);
		
		selectedPackage= getIntent().getStringExtra("packagename");
		jobid = getIntent().getStringExtra("jobid");

		installedPackages = getInstalledApp(getApplicationContext());
		// Null if the intent carried no package or if getInstalledApp skipped the package as a
		// system app.
		appLocalAddress=(String) installedPackages.get(selectedPackage);  
		
		// Preselects the intent's package only when its APK path is known. The loop does not stop
		// early, so if several entries share the package, the last match wins.
		int len = appsvalues.length;
		for(int i=0;i<len;i++)
		{
			if(appsvalues[i].getPackageName().equals(selectedPackage)&&appLocalAddress!=null)
			{
				mySpinner.setSelection(i);
			}
		}
		
		// From here on, the spinner's current item, not the intent extra, decides which package
		// and APK path are uploaded.
		mySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
               @Override
               public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
               {
                   ProcessInfo selecteditem = (ProcessInfo) parent.getItemAtPosition(position);
                   
                   //展示的是packagename
                   selectedPackage = selecteditem.getPackageName();
                   //得到apk的文件路径
                   appLocalAddress=(String) installedPackages.get(selectedPackage);  
                   parent.setVisibility(View.VISIBLE);
               }
               @Override
               public void onNothingSelected(AdapterView<?> parent) { }
         });
	
		/**URL部分*/
		final EditText urlEdit =(EditText) findViewById(R.id.secrutiyapkedit);
		// Prefills the scheme and moves the cursor after it, so the user only has to type the
		// rest.
		urlEdit.setText("http://");
		Editable etext = urlEdit.getText();
		int position = etext.length();
		Selection.setSelection(etext, position);
		
		// Stays unfocusable until the URL radio button is clicked, because local mode is the
		// starting mode.
		urlEdit.setFocusable(false);
		final RadioButton button = (RadioButton) findViewById(R.id.urlradio);
		final RadioButton localRadio = (RadioButton) findViewById(R.id.localradio);
		// Each radio button unchecks the other by hand, so the two act as one group; apklocal is
		// the only state the confirm button reads.
		button.setOnClickListener(new Button.OnClickListener() {				
			public void onClick(View v) {
					apklocal = false;
					
					urlEdit.setFocusable(true); //设置可获取焦点
					urlEdit.setFocusableInTouchMode(true); //设置可触摸获取焦点
					urlEdit.requestFocus(); //请求焦点
					localRadio.setChecked(false);
					Editable etext = urlEdit.getText();
					int position = etext.length();
					Selection.setSelection(etext, position);
				}
			});
			
		localRadio.setOnClickListener(new Button.OnClickListener() {			
				public void onClick(View v) {
					apklocal = true;
					urlEdit.clearFocus();
					urlEdit.setFocusable(false);
					button.setChecked(false);
				}
			});
			
			Button  btnSure = (Button) findViewById(R.id.checksure);		
			btnSure.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Local mode uploads the file at appLocalAddress and passes an empty URL.
					if(apklocal){				
						final AlertDialog dialog = new AlertDialog.Builder(mycontext).create();  
						dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
						Window window = dialog.getWindow();					
						window.setContentView(R.layout.apkuploading);
						TextView uploadtxt =(TextView) window.findViewById(R.id.apkuploadingtxt);
						uploadtxt.setText("请等待，安装包正在上传ing...");	
						ImageView  showimg = (ImageView) window.findViewById(R.id.apkuploadingimg);
						Animation animation = AnimationUtils.loadAnimation(mycontext, R.anim.loading_animation);
						showimg.startAnimation(animation);
						dialog.setCancelable(false);
						
						// The post runs off the main thread. The outcome returns through
						// mainhandler because the result dialogs are built there.
						new Thread(new Runnable() {
							public void run() {
								// Reset on each press so that a response from an earlier press is
								// not parsed again if this post throws.
								result = "301";
								try {
									result = HttpPoster.postApkLoad(appLocalAddress, UrlConfig.getapkloadUrl(),"", username, jobid );
								} catch (ClientProtocolException e) {
									errorMsg = e.toString();
									dialog.cancel();
									e.printStackTrace();
								} catch (IOException e) {
									errorMsg = e.toString();
									dialog.cancel();
									e.printStackTrace();
								} catch (JSONException e) {
									errorMsg = e.toString();
									dialog.cancel();
									e.printStackTrace();	
								}
								// If the post threw, result is "301" and errorMsg holds the
								// error, so the failure branch runs.
								dialog.cancel();
								boolean success = false;
								try {
									JSONObject responseObj = new JSONObject(result);
									// The code is compared as a string, so a numeric 200 and the
									// string "200" both count. For example,
									// {"code":200,"data":"ok"} gives success true.
									success = "200".equals(String.valueOf(responseObj.get("code")));
									// With a body of {"code":404,"data":"x"}, errorMsg becomes
									// "404 x" for the failure dialog. If "data" is missing, get
									// throws after success is already set and errorMsg keeps its
									// old value.
									errorMsg =  String.valueOf(responseObj.get("code"))+" "+String.valueOf(responseObj.get("data"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Success means the response code is 200.
								if(success){		
									Message message = new Message();
									// 10 and 11 are the two codes mainhandler switches on.
									message.what = 10;
									mainhandler.sendMessage(message);								
								}else{							
									Message message = new Message();
									message.what = 11;
									mainhandler.sendMessage(message);						
								}			
							}
						}).start();
						
					}else{
						String linkurl=urlEdit.getText().toString().trim();
						String finaladdress="";
						if(linkurl==null||linkurl.equals("")){
							urlEdit.setFocusable(true);
							Toast.makeText(getApplicationContext(), "请输入下载apk的地址", Toast.LENGTH_LONG).show();
						}else{
							if(linkurl.startsWith("http://")||linkurl.startsWith("https://")){
								finaladdress = linkurl;
							}else{
								finaladdress = "http://"+linkurl;
							}
							
							final AlertDialog dialog = new AlertDialog.Builder(mycontext).create();  
							dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dialog.show();
							Window window = dialog.getWindow();					
							window.setContentView(R.layout.apkuploading);
							TextView uploadtxt =(TextView) window.findViewById(R.id.apkuploadingtxt);
							uploadtxt.setText("请等待，安装包正在上传ing...");	
							ImageView  showimg = (ImageView) window.findViewById(R.id.apkuploadingimg);
							Animation animation = AnimationUtils.loadAnimation(mycontext, R.anim.loading_animation);
							showimg.startAnimation(animation);
							dialog.setCancelable(false);
							
							// Copied into a final local so the anonymous Runnable can read it.
							final String url = finaladdress;
							new Thread(new Runnable() {
								public void run() {
									result = "301";
									try {
										// URL mode passes appLocalAddress along with the URL.
										result = HttpPoster.postApkLoad(appLocalAddress, UrlConfig.getapkloadUrl(),url,username,jobid);
									} catch (ClientProtocolException e) {
										errorMsg = e.toString();
										e.printStackTrace();
									} catch (IOException e) {
										errorMsg = e.toString();
										e.printStackTrace();
									} catch (JSONException e) {
										errorMsg = e.toString();
										e.printStackTrace();	
									}
									// Unlike the local branch, the dialog is cancelled once,
									// after the try.
									dialog.cancel();	
									boolean success = false;
									try {
										JSONObject responseObj = new JSONObject(result);
										success = "200".equals(String.valueOf(responseObj.get("code")));
										errorMsg =  String.valueOf(responseObj.get("code"))+" "+String.valueOf(responseObj.get("data"));
									} catch (Exception e) {
										e.printStackTrace();
									}
									if(success){		
										Message message = new Message();
										message.what = 10;
										mainhandler.sendMessage(message);								
									}else{							
										Message message = new Message();
										message.what = 11;
										mainhandler.sendMessage(message);						
									}
								}
							}).start();
						}
						//通过URL进行下载			
					}			
				}
			});		
			
			//取消按钮		
			Button btnNo = (Button) findViewById(R.id.checkno);
			
			btnNo.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Closes the activity without posting anything.
					SecuritySelectActivity.this.finish();
				}
			});	
			
			ImageView  seccheckimg = (ImageView) findViewById(R.id.securityitemimg);
			// Opens an information dialog with a fixed image; its button only closes the dialog
			// and nothing is posted.
			seccheckimg.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					
					final AlertDialog dialog = new AlertDialog.Builder(mycontext).create();  
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					Window window = dialog.getWindow();					
					window.setContentView(R.layout.securityshow);
					TextView progresstxt = (TextView) window.findViewById(R.id.securityremotetxt);
					progresstxt.setText("安全漏洞检查列表");
					ImageView progressimg = (ImageView) window.findViewById(R.id.securityremoteimg);
					progressimg.setImageDrawable(getResources().getDrawable(R.drawable.safe_scan_1));
					dialog.setCancelable(false);
						
					Button knowbtn = (Button) window.findViewById(R.id.notifyremoteknow);
					knowbtn.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {	
							dialog.cancel();							
						}
					});
				}
			});
			
			findViewById(R.id.securityitemtxt);
			
			ImageView  authcheckimg = (ImageView) findViewById(R.id.securityauthimg);
			// Same pattern as the check-list dialog, but with the permission layout and image.
			authcheckimg.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					
					final AlertDialog dialog = new AlertDialog.Builder(mycontext).create();  
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					Window window = dialog.getWindow();					
					window.setContentView(R.layout.securityshowpermission);
					TextView progresstxt = (TextView) window.findViewById(R.id.securityremotetxt);
					progresstxt.setText("Android.permission检查范围");
					ImageView progressimg = (ImageView) window.findViewById(R.id.securityremoteimg);
					progressimg.setImageDrawable(getResources().getDrawable(R.drawable.safe_scan));
					dialog.setCancelable(false);
						
					Button knowbtn = (Button) window.findViewById(R.id.notifyremoteknow);
					knowbtn.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {	
							dialog.cancel();							
						}
					});
				}
			});		
	}
	
	/**
	 * Starts true, so the confirm button takes the local-file branch until the URL radio button is
	 * clicked.
	 */
	boolean apklocal = true;
	

	
	/**
	 * Text shown by the failure dialog. The worker overwrites it with an exception's text or with
	 * the response's code and data.
	 */
	String errorMsg="上传任务失败";
	/**
	 * Created along with the activity, so messages sent from the worker threads are handled on the
	 * activity's thread, where the dialogs can be shown.
	 */
	private Handler mainhandler=new Handler(){  		
	    @SuppressLint("ShowToas")
		public void handleMessage(Message msg){  	    	
	    		switch(msg.what){
	    		// Success dialog: its button closes both the dialog and this activity.
	    		case 10:
	    			final AlertDialog dialog = new AlertDialog.Builder(mycontext).create();  
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					Window window = dialog.getWindow();					
					window.setContentView(R.layout.apkupload);
					dialog.setCancelable(false);										
					
					Button knowbutton = (Button) window.findViewById(R.id.apkknow);
					knowbutton.setOnClickListener(new OnClickListener() {				
						public void onClick(View v) {	
							dialog.cancel();
							SecuritySelectActivity.this.finish();
						}
					});		    			
	    			break;
	    		// Failure dialog: it shows errorMsg and closes only itself, which leaves the
	    		// activity open for another try.
	    		case 11:
					final AlertDialog dialog6 = new AlertDialog.Builder(mycontext).create();  
					dialog6.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog6.show();
					Window window6 = dialog6.getWindow();
					window6.setContentView(R.layout.apkuploadfail);
					dialog6.setCancelable(false);
					
					TextView progresstxt = (TextView) window6.findViewById(R.id.apkuploadfailtxt);
					progresstxt.setText("创建任务失败,ErrorMsg:"+errorMsg);
					ImageView progressimg = (ImageView) window6.findViewById(R.id.apkuploadfailimg);
					progressimg.setImageDrawable(getResources().getDrawable(R.drawable.warn));	
					 
					Button uploadbtn = (Button) window6.findViewById(R.id.apkuploadfailknow);
					uploadbtn.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {	
							dialog6.cancel();							
						}
					});
	    			break;
	    		}
	    						
		    super.handleMessage(msg);  
	    	
	    }  	  
	};
	private MySimpleAdapter myAdapter = null;

	/**
	 * Collects all installed apps whose APK is not located under a system path.
	 * 
	 * @return The map of package name to APK path of those apps
	 */
	public HashMap getInstalledApp(Context context) {
		HashMap ret = new HashMap();

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> listInfo = pm.getInstalledApplications(0);

		for (ApplicationInfo candidate : listInfo) {
			// Filters by substring, so a sourceDir that contains "system" anywhere in its path is
			// skipped.
			if (candidate.sourceDir.contains("system")) {
				continue;
			}

			ret.put(candidate.packageName, candidate.sourceDir);
		}

		return ret;
	}
	
	//遍历得到所有已安装的应用的包名
	public List<String> getPackagename(Map  map)
	{
		// Returns the map's keys in its iteration order, which a HashMap does not define. An empty
		// map gives an empty list.
		List<String> packagearr=new ArrayList<String>();
		Set<String> entrys = map.keySet();
		for(String str : entrys)
		{  
		    packagearr.add(str); 
		}  

		return packagearr;
	}	
	
	/**
	 * Feeds the ProcessInfo array to the spinner. Item ids are positions, and getItem returns the
	 * ProcessInfo that onItemSelected casts back.
	 */
	private class MySimpleAdapter extends BaseAdapter 
	{        
	    //应用进程信息数组    
	    ProcessInfo[] apps;    
	    //上下文对象    
	    private final Context context;    
	    public MySimpleAdapter(Context context, ProcessInfo[] app) 
	    {      
	        this.context = context;     
	        this.apps = app;   
	    }    
	    @Override    
	    public View getView(final int position,View convertView, ViewGroup parent) 
	    {        
	        View curView = null;        
	        // A recycled row reuses the holder stored in its tag, so the child views are found
	        // only when a row is first inflated.
	        if ((convertView == null))
	        {            
	            // 填充列表布局            
	        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
	            curView = inflater.inflate(              
	            											R.layout.spinner_app_row, parent, false);            
	            ViewHolder holder = new ViewHolder();            
	            //拿到应用的名字            
	            holder.titleView = (TextView) curView.findViewById(R.id.title);            
	            holder.secondLineView = (TextView) curView.findViewById(R.id.secondLine);            
	            holder.iconView = (ImageView) curView.findViewById(R.id.icon);            
	            curView.setTag(holder);        
	        }
	        else
	        {            
	            curView = convertView;        
	        }        
	        ViewHolder curHolder = (ViewHolder) curView.getTag();      
	        // 根据数据显示到列表中      
          ProcessInfo app = apps[position];      
          
	        // For example, process name "foo" with version "1.2" is shown as "foo v1.2".
	        curHolder.titleView.setText(app.getProcessName() + " v" + app.getVersion());    
	        //得到运行应用的包名    
	        curHolder.secondLineView.setText(app.getPackageName());    
	        
	        Bitmap img = BitmapUtil.drawableToBitmap(app.getIcon());  
	        // Each icon is scaled to 120 by 120 pixels every time a row is bound, whatever its
	        // source size.
	        BitmapDrawable bd= new BitmapDrawable(getResources(),Bitmap.createScaledBitmap(img, 120,120, true));
	        curHolder.iconView.setImageDrawable(bd);    
	            
	        return curView;    
	    }     
	        
	    //item中数据    
	    class ViewHolder {
	        public TextView titleView;    
	        public TextView secondLineView;   
	        public ImageView iconView;  
	    }     
	    @Override    
	    public int getCount() {         
	        return apps.length;     
	    }    
	    @Override    
	    public Object getItem(int position) {        
	        return apps[position];      
	    }     
	    @Override    
	    public long getItemId(int position) {       
	        return position;    
	    }
	}
}
