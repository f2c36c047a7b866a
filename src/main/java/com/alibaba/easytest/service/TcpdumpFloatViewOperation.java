/*
 * Drives root-based packet capture from a button on the floating panel: one press starts tcpdump,
 * and the next press stops it and uploads the result. On start, a system-alert dialog picks a
 * mode, old pcap files are removed, and a background thread builds a tcpdump command and runs it
 * as root; then a tips activity opens. On stop, a worker thread kills tcpdump, parses the pcap
 * into PerfService.Tcpdatas through analyzeCapture, and posts the file to the upload URL. The
 * worker reports each outcome to the owner's handler as code 3001, 3002, 3003 or 3005. The
 * capturing flag and captureMode are shared between the click listeners and those threads.
 */
package com.alibaba.easytest.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.StorageUtil;
import com.alibaba.easytest.Util.DeviceFiles;
import com.alibaba.easytest.perfcontrol.TcpdumptipsActivity;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.http.RootCommands;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;
import com.belnovo.FilterDataNotify;
import com.belnovo.NetPacketData;
import com.belnovo.TcpdumpAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class TcpdumpFloatViewOperation implements ServiceFloatViewInterface{
	
	private SharedPreferences prefs;
	/**
	 * Chooses which branch the panel button takes: false starts a capture and true stops it. It is
	 * set only when the user confirms the dialog, so cancelling leaves it false.
	 */
	private boolean capturing=false;
	/**
	 * One of "http", "tcp" or "other"; the capture thread reads it to build the command, and it is
	 * sent along with the upload.
	 */
	private String captureMode="http";
	private String tcpdumpPath="/data/local/tmp/tcpdump";
	/**
	 * Output file that both built-in modes write to and that the stop branch checks, analyzes and
	 * uploads.
	 */
	final String resultPath="/data/local/tmp/tcpdumpresult.pcap";
	/**
	 * Receives the 3001–3005 result codes; the stop thread posts to it rather than touching the UI
	 * itself.
	 */
	Handler handler;
	private String packageName;
	TcpdumpAnalyzer analyzer;
	
	public TcpdumpFloatViewOperation(SharedPreferences prefs,Handler handler,String packageName){
		this.prefs=prefs;
		this.handler=handler;
		this.packageName=packageName;
	}

	// 解析抓包文件，解析出的数据包存入PerfService.Tcpdatas
	void analyzeCapture(Context context, String pcapPath) {
		// Cleared first so the list holds only packets from this pcap; the callback below appends
		// each new packet as the analyzer reports it.
		PerfService.Tcpdatas.clear();
		analyzer = new TcpdumpAnalyzer(context, pcapPath);
		analyzer.addFilterDataNotify(new FilterDataNotify() {
			public void onError() {
			}
			public void onNewNetPacket(NetPacketData packet, int num) {
				PerfService.Tcpdatas.add(packet);
			}
			public void onUpdateNetPacket(NetPacketData packet, int num) {
			}
		});
		analyzer.belnoVo();
	}

	@Override
	public void getParams(HashMap hash) {
		
		
	}

	@Override
	public void floatViewOperate(final FloatingPanel float1,final Context context) {
final Button tcpdumpButton=(Button) float1.getFloatingView().findViewById(R.id.tcpdump);
		
tcpdumpButton.setOnClickListener(new OnClickListener(){

	@Override
	public void onClick(View v) {
		// Requires external storage and then root; if either is missing, the code only shows a
		// toast and leaves the capture state unchanged.
		if(StorageUtil.ExistSDCard()==true){
			if(RootCommands.isRoot()!=true){
				float1.showToast("手机未root，tcpdump功能需要手机root才能使用");
			}else{
				if(capturing==false){
					
					// Switches the icon to the end-capture image at once; the dialog's cancel
					// button switches it back.
					tcpdumpButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.capture_end ));
					captureMode="http";
					
					final AlertDialog captrueDialog=new AlertDialog.Builder(context).create();
					// A system-alert window type lets the dialog show from this non-activity
					// context, over other apps.
					captrueDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					captrueDialog.show();
					final Window window=captrueDialog.getWindow();
				    window.setContentView(R.layout.tcp_dump);
				    final EditText text=(EditText)window.findViewById(R.id.defineedit);
				    final RadioButton httpradio=(RadioButton)window.findViewById(R.id.httpradio);
					final RadioButton tcpradio=(RadioButton)window.findViewById(R.id.tcpradio);
					final RadioButton defineradio=(RadioButton)window.findViewById(R.id.otherradio);
					// Each radio listener unchecks the other two by hand, so only the clicked
					// button stays checked.
					httpradio.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {captureMode="http";text.setVisibility(View.INVISIBLE);tcpradio.setChecked(false);defineradio.setChecked(false);
							
						}
						
					});
					tcpradio.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {captureMode="tcp";text.setVisibility(View.INVISIBLE);httpradio.setChecked(false);defineradio.setChecked(false);
							
						}
						
					});
					defineradio.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							  // Custom mode shows the edit box prefilled with the last saved
							  // command and puts the cursor at its end; the default command writes
							  // to the pcap path.
							  captureMode="other"; text.setVisibility(View.VISIBLE);text.setFocusable(true);
							  String definetemp=prefs.getString("tcpdefine", "tcpdump -w /data/local/tmp/tcpdumpresult.pcap");
							  text.setText(definetemp);//最后面
							  text.setSelection(definetemp.length());
							httpradio.setChecked(false);tcpradio.setChecked(false);}
					});
				  
					final Button sure=(Button)window.findViewById(R.id.tcpdumpsure);
					final Button no=(Button)window.findViewById(R.id.tcpdumpno);
					
					// Setting and then clearing the alt-focusable-IME flag leaves it off, so the
					// soft keyboard can appear for the edit box.
					window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,  
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM );
					//恢复
				   window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM ); 
				    
					
					no.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							captrueDialog.cancel();
							tcpdumpButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.capture ));
							
						}
						
					});
					sure.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						TBS.Adv.ctrlClicked("浮层界面", CT.Button, "tcpdump");
					capturing=true;
					// Stops an analyzer left over from the previous capture before a new capture
					// starts.
					if(analyzer!=null){analyzer.stop();}
					if(captureMode.equals("other")){
					 String definetemp=text.getText().toString().trim();
					 // Saves the edited command so the next custom capture starts from it.
					 if(definetemp!=null){
						 SharedPreferences.Editor prefsEditor=prefs.edit();					
				       	  prefsEditor.putString("tcpdefine", definetemp);
               	          prefsEditor.commit();
              	 		 }
					 }
					// Deletes old pcap files before capturing, so a stale result is not picked up
					// later.
					RootCommands.runRootCommand("rm /data/local/tmp/*.pcap*");
					new Thread(new Runnable(){
						@Override
						public void run() {
							// Runs only if the tcpdump binary loads; otherwise nothing is started
							// and no message is sent.
							if(DeviceFiles.loadtcpdump(context)==true){
							File file=new File(resultPath);
							// A leftover result file means a capture may still be running, so
							// tcpdump is killed before the file is deleted.
							if(file.exists()){
								RootCommands.getProcessidForKill(context, "tcpdump");
								file.delete();
							}else{
								File f1=new File("/data/local/tmp/");
								if(!f1.exists()){
									f1.mkdirs();
								}
							}
							String command="" ;
							if(captureMode.equals("http")){
								command=tcpdumpPath+" "+"tcp -t -s 0  -w "+resultPath;
							}else if(captureMode.equals("tcp")){
								command=tcpdumpPath+" "+"tcp -t -s 0  -w "+resultPath;;
							}else{
								String temp=text.getText().toString().trim();
								// Drops the first seven characters, the word tcpdump in the
								// default text, and prefixes the device binary path. For example,
								// "tcpdump -w /data/local/tmp/tcpdumpresult.pcap" becomes
								// tcpdumpPath followed by " -w
								// /data/local/tmp/tcpdumpresult.pcap". Text shorter than seven
								// characters is passed whole.
								String mode=temp.length()>=7?temp.substring(7, temp.length()):temp;
								command=tcpdumpPath+" "+mode;
							}
 							RootCommands.runRootCommand(command);
 							}
						}
						}).start();
					 // Runs on the UI thread while the capture thread may still be starting: it
					 // resets the panel and opens the tips screen with the target package name.
					 float1.inifloatingview();
					 Intent intent=new Intent(context,TcpdumptipsActivity.class);
					 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 intent.putExtra("packagename", packageName);
					 context.startActivity(intent);
					captrueDialog.cancel();
					}});
					
				}else{
					 tcpdumpButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.capture ));
					 final AlertDialog progressdialog=new AlertDialog.Builder(context).create();
					 progressdialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					progressdialog.show();
					 final Window win=progressdialog.getWindow();
					win.setContentView(R.layout.progresstips);
					final ImageView img=(ImageView)win.findViewById(R.id.notifyprogressimg);
					Animation rotate = AnimationUtils.loadAnimation(context,R.anim.loading_animation);
					img.startAnimation(rotate);
					// Not cancelable, so it closes only when the worker reaches one of its outcome
					// branches.
					progressdialog.setCancelable(false);
					 new Thread(new Runnable(){

							@Override
							public void run() {
								// Kills tcpdump so the file is complete, and opens up its
								// permissions before the app reads it.
								RootCommands.getProcessidForKill(context, "tcpdump");
								RootCommands.runRootCommand("chmod 777 "+resultPath);
								File file=new File(resultPath);
								final String username = prefs.getString("username", "无线易测");//产生邮件的用户名
						        final String useremail=prefs.getString("email", "support@mail.example");
								String jobid=prefs.getString("jobid", "0");
								// Outcomes: no file posts 3002; a file over 10 MB (10*1024*1024
								// bytes) posts 3003 without uploading; a file over 1 KB is
								// uploaded; a file of 1 KB or less posts 3005.
								if(file.exists()){
									// Parsing happens before the size check, so even a file too
									// large or too small to upload fills PerfService.Tcpdatas.
									analyzeCapture(context, resultPath);
									if(file.length()>10*1024*1024){
										Message msg=new Message();
										msg.what=3003;
										handler.sendMessage(msg);
										progressdialog.cancel();
									}else if(file.length()>1024){
									     try {
											String tcpurl=UrlConfig.gettcpdumppcapuploadurl();
											  String result=HttpPoster.postTCPEmail(resultPath, tcpurl, "易测抓包结果", username, useremail, jobid, captureMode);
											 progressdialog.cancel();
											   // Only the string "200" counts as success. It posts
											   // 3001 and removes the pcap files; any other result
											   // keeps the files and posts 3003.
											   if(result.equals("200")){
												   Message msg=new Message();
												   msg.what=3001;
												   handler.sendMessage(msg);
												   RootCommands.runRootCommand("rm /data/local/tmp/*.pcap*");
											   }else{
												   Message msg=new Message();
												   msg.what=3003;
												   handler.sendMessage(msg);
											   }
											   RootCommands.getProcessidForKill(context, "tcpdump");
											   } catch (ClientProtocolException e) {
												progressdialog.cancel();
												 e.printStackTrace();
												handler.sendEmptyMessage(3003);
												RootCommands.getProcessidForKill(context, "tcpdump");
											} catch (IOException e) {
												
												progressdialog.cancel();
												e.printStackTrace();
												handler.sendEmptyMessage(3003);
												RootCommands.getProcessidForKill(context, "tcpdump");
											} catch (JSONException e) {
												
												progressdialog.cancel();
												e.printStackTrace();
												handler.sendEmptyMessage(3003);
												RootCommands.getProcessidForKill(context, "tcpdump");
											}
									}else{
										progressdialog.cancel();
										Message msg=new Message();
										msg.what=3005;
										handler.sendMessage(msg);
									}
								}else{
									progressdialog.cancel();
									Message msg=new Message();
									msg.what=3002;
									handler.sendMessage(msg);
								}
							}
						 
					 }).start();
					 float1.inifloatingview();
					 // Reset right after the stop thread starts, so the next press begins a new
					 // capture even while the upload is still running.
					 capturing=false;
				}	
			}
		}else{
			float1.showToast("手机未安装sd卡，tcpdump需要安装sd卡才能使用");
		}
		}
		
	});
	
	}
}
