/*
 * Collects logcat output on a rooted Android device through an su shell, keeps only lines
 * containing a keyword, and delivers them as chat messages, email attachments or an HTTP upload.
 * startLog schedules a Timer whose task calls createLog and then runRootCommandforlogcat, which
 * uses lastMarker to return only lines newer than the previous poll; long results are split into
 * chunks and queued through sendMsgToWW. The three email methods and generalCatchLogcatUptoSer
 * each start a worker thread that writes a command plus "exit" to an su process, sleeps, reads the
 * output to its end and collects matching lines into shared string fields. Around each read,
 * killLogcatProcess lists logcat processes with ps and kills, as root, those owned by the same
 * user as the tested package. lastMarker, logcatBuffer, serverLogcat and the Process fields are
 * instance fields reused across calls, the Timer thread and the workers.
 */
package com.alibaba.easytest.Util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.service.UrlConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Single shared instance holding the poll timer, one su process per capture path, and the text
 * accumulated between calls.
 */
@SuppressLint("SdCardPath")
public class LogcatManager {

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static LogcatManager instance = null;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Length threshold in characters: startLog compares log.length() against it and passes it to
	 * fileHelper.stringDivision as the chunk size.
	 */
	private static int maxChunkSize = 4000; // 消息分段长度，过长的logcat日志需要分段发送
	/**
	 * Only keyCatchLogcatSendEmail clears this before reading; the monkey and general email
	 * methods overwrite it on their first matching line, so with no match they see whatever an
	 * earlier call left here.
	 */
	private String logcatBuffer = "";// 记录Logcat缓冲区中被测应用日志信息
	/**
	 * Set by startLog and read by createLog on each tick; values 0 to 4 choose a priority filter,
	 * and any other value leaves the command string empty.
	 */
	private int logLevel;
	/**
	 * Cleared and filled only by generalCatchLogcatUptoSer, then sent as the "logstr" field of the
	 * upload.
	 */
	private String serverLogcat = ""; // 上传给服务器的被测应用logcat日志

	/**
	 * Used here only to split a long log into chunks.
	 */
	FileHelper fileHelper = new FileHelper();

	/**
	 * Shell started by runRootCommandforlogcat; it is not destroyed there but at the start of the
	 * next timer tick.
	 */
	private Process suProcess = null;
	/**
	 * One field per capture path so each worker's finally block destroys its own shell; two
	 * concurrent calls of the same method write the same field.
	 */
	private Process afterCrashProcess = null;
	private Process generalProcess = null;
	private Process keyCatchProcess = null;
	private Process generalUploadProcess = null;
	Process monkeyProcess = null;

	/**
	 * Receives lastMarker after every poll through setGlobalvariablesCompareStr.
	 */
	LoginApplication loginApplication = new LoginApplication();

	/**
	 * File that is chmod'ed to 777, attached to emails and removed after a successful send.
	 */
	private String tracesPath = "/data/anr/traces.txt";
	public String logcatStr = "";
	/**
	 * Formats the moment one minute before now for the log-viewer link built in the empty-log
	 * emails.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Holds the last keyword line of the previous poll; an empty value makes the next poll return
	 * every matching line. Cleared by startLog and stopLog.
	 */
	private String lastMarker = "";// 记录最后一次查询logcat日志的末尾标记

	/**
	 * Created on the first sendMsgToWW call and kept afterwards; its looper runs the posted sends
	 * one after another.
	 */
	private HandlerThread handlerThread;
	private Handler handler;

	/**
	 * One row of ps output; only user, pid, ppid and the process name from the nine columns are
	 * kept.
	 */
	public class ProcessInfo {
		public String user;
		public String pid;
		public String ppid;
		public String name;

		@Override
		public String toString() {
			return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
		}
	}

	/**
	 * Private so callers go through getInstance.
	 */
	private LogcatManager() {

	}

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static LogcatManager getInstance() {
		if (instance == null) {
			instance = new LogcatManager();
		}
		return instance;
	}

	/**
	 * @WhatItDoes: 定时捕获被测应用日志并发送旺旺消息
	 * @param keyword:      日志过滤关键字
	 * @param target:       旺旺消息接收人
	 * @param processName:  被测应用包名
	 */
	public void startLog(final long frequency, final String process, final String keyword, final String target,
			int level, final String processName) {
		// frequency is in seconds: the task is scheduled with delay 0 and period 1000 * frequency,
		// so 30 runs it at once and then every 30000 ms on the Timer thread.
		logLevel = level;
		// 建立一个新的定时器
		timer = new Timer();
		// Cleared so the first tick returns all matching lines currently in the buffers rather
		// than only those after an older marker.
		lastMarker = "";
		// 需要定时执行的代码
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Ends the su shell left by the previous tick before createLog starts a new one.
				if (suProcess != null) {
					suProcess.destroy();
				}

				// Runs synchronously on the Timer thread; the result has its line breaks already
				// replaced by the word 换行, or is empty when nothing new matched or su failed.
				String log = createLog(keyword, process, processName);
				// Kills logcat processes of the package's user again after the dump.
				killLogcatProcess(processName);

				// An empty or null result sends nothing for this tick.
				if (log == null || "".equals(log)) {

				} else {
					// Only logs longer than maxChunkSize are split; each non-empty piece is queued
					// in order, so the receiver gets them in sequence.
					if (log.length() > maxChunkSize) {
						String[] content = fileHelper.stringDivision(log, maxChunkSize);
						int i;
						for (i = 0; i < content.length; i++) {
							String divisionMsg = content[i].toString();
							// 1-based position of the piece, used only in the log note for an
							// empty piece.
							int j = i + 1;
							if (divisionMsg == null || "".equals(divisionMsg)) {
								AppLogger.getLogger().i("消息太长分段第 " + j + "段消息为空，不发送旺旺消息");
							} else {
								// 发送分段的被测应用消息
								sendMsgToWW(target, divisionMsg);
							}
						}
					} else {
						if (log != null && !"".equals(log)) {
							sendMsgToWW(target, log);
						}

					}
				}
			}
		};

		// 每次需要执行的代码放到这里面。
		timer.schedule(timerTask, 0, 1000 * frequency);
	}

	/**
	 * Resolves the package's user with a fresh full ps, then issues kill -9 through root for every
	 * listed process named logcat owned by that user, without waiting for each command. If the
	 * package is not running, user is null, no equals check succeeds and nothing is killed.
	 */
	public void killLogcatProc(List<ProcessInfo> pis, String processName) {
		String user = getProcessUser(processName.trim());
		for (ProcessInfo pi : pis) {
			// Name is lowercased first, so "Logcat" and "logcat" both match.
			if (pi.name.toLowerCase().equals("logcat")) {
				if (pi.user.equals(user)) {
					String pid = pi.pid;
					String[] ss = { "kill -9 " + pid };
					RootCommands.runRootCommandDoNotWait(ss[0]);

				}

			}
		}
	}

	/**
	 * Returns the pid of the last row whose lowercased name equals name, or "-1" when none
	 * matches; name must itself be lowercase to match anything.
	 */
	public String getProcByPackageName(List<ProcessInfo> pis, String name) {
		String pids = "-1";
		for (ProcessInfo pi : pis) {
			if (pi.name.toLowerCase().equals(name)) {
				pids = pi.pid;
			}
		}

		return pids;
	}

	/**
	 * Parses ps lines: index 0 is skipped as the header, each line is split on single spaces and
	 * empty tokens dropped. A line such as "u0_a57  1234  210  ...  com.example.app" with exactly
	 * nine tokens yields user u0_a57, pid 1234, ppid 210 and the ninth token as name; lines with
	 * any other count are dropped.
	 */
	public List<LogcatManager.ProcessInfo> getProcessInfoList(List<String> list) {
		List<LogcatManager.ProcessInfo> pis = new ArrayList<LogcatManager.ProcessInfo>();
		for (int i = 1; i < list.size(); i++) {
			String msg = (String) list.get(i);
			String[] ss = msg.split(" ");

			List<String> clist = new ArrayList<String>();
			for (String s : ss) {
				if (!"".equals(s)) {
					clist.add(s);
				}
			}
			// Rows with eight or ten tokens, for example from a different ps layout, are not
			// turned into ProcessInfo.
			if (clist.size() == 9) {
				LogcatManager.ProcessInfo pi = new LogcatManager.ProcessInfo();
				pi.user = ((String) clist.get(0));
				pi.pid = ((String) clist.get(1));
				pi.ppid = ((String) clist.get(2));
				pi.name = ((String) clist.get(8));
				pis.add(pi);
			}
		}

		return pis;
	}

	/**
	 * Runs ps and returns every output line including the header; returns an empty list if the
	 * process cannot start and a partial list if reading fails.
	 */
	public List<String> getAllProcess() {
		List<String> list;
		list = new ArrayList<String>();
		Process process = null;
		DataOutputStream dos = null;

		try {
			// Runtime.exec splits the string on whitespace, so the trailing newline does not
			// become part of the command.
			process = Runtime.getRuntime().exec("ps" + "\n");
			dos = new DataOutputStream(process.getOutputStream());
		} catch (IOException e1) {
			e1.printStackTrace();
			return list;
		}

		try {
			dos.flush();

			// Reads stdout until end-of-stream, which comes when ps exits.
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 20000);

			while (true) {
				String rec = reader.readLine();
				if (rec == null)
					break;
				list.add(rec);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Destroyed in finally so the child is released even after a read error.
			if (process != null) {
				process.destroy();
			}
		}

		return list;

	}

	/**
	 * Same read loop as getAllProcess but for "ps logcat"; killLogcatProc still checks the name
	 * column, so rows of other processes in this output are ignored.
	 */
	public List<String> getAllLogcatProcess() {
		List<String> list = new ArrayList<String>();
		Process process = null;
		DataOutputStream dos = null;

		try {
			process = Runtime.getRuntime().exec("ps logcat" + "\n");
			dos = new DataOutputStream(process.getOutputStream());
		} catch (IOException e1) {
			e1.printStackTrace();
			return list;
		}

		try {
			dos.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 20000);

			while (true) {
				String rec = reader.readLine();
				if (rec == null)
					break;
				list.add(rec);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return list;
	}

	/**
	 * Runs a full ps each call and returns the user of the first row whose name equals packageName
	 * exactly (case-sensitive), or null when none does.
	 */
	private String getProcessUser(String packageName) {
		List<ProcessInfo> processInfoList = getProcessInfoList(getAllProcess());
		String user = null;
		for (ProcessInfo pi : processInfoList) {
			if (pi.name.equals(packageName)) {
				user = pi.user;
				break;
			}
		}
		return user;
	}
	/**
	 * Hands each message to ChatPicSender on the single catchlogcat looper thread, so sends do not
	 * block the caller and run in the order they were posted.
	 */
	public void sendMsgToWW(final String target, final String message){
		if (handlerThread == null) {
			handlerThread = new HandlerThread("catchlogcat");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatPicSender.sendMsgToUser(target, message);
            }
        });

	}

	/**
	 * The command argument is replaced by a fixed dump command. Matching lines are split at the
	 * line equal to lastMarker: before it they go to beforeMarkerLog, after it to afterMarkerLog.
	 * Example: the last poll ended at L5 and the dump holds matches L3..L7, so the result is L6
	 * and L7 and the new marker is L7; if L5 has left the last 3000 lines, all of L3..L7 are
	 * returned.
	 */
	public String runRootCommandforlogcat(String command, String keyword, String process, String processName) {
		String res = "";
		// Clears logcat processes of the package's user before starting a new dump.
		killLogcatProcess(processName);
		AppLogger.getLogger().i("Persistencecatchlogcat");
		DataOutputStream dos = null;
		boolean flag = false;
		String afterMarkerLog = "";// 记录查询日志末尾标记之后的logcat日志
		String beforeMarkerLog = "";// 记录查询日志末尾标记之前的logcat日志
		String marker = "";// 记录方法中查询日志的末尾标记
		try {
			// Starts a root shell; the dump command is written to its stdin rather than passed as
			// arguments.
			suProcess = RootCommands.startSu();
			dos = new DataOutputStream(suProcess.getOutputStream());
		} catch (IOException e1) {
			AppLogger.getLogger().e(Log.getStackTraceString(e1));
			// On su failure the method returns "" and lastMarker keeps its old value.
			killLogcatProcess(processName);
			return res;
		}

		try {
			// 固定抓取system、main、events缓冲区中I级别以上的日志
			command = "logcat -d";
			command = command + " -b system";
			command = command + " -b main";
			command = command + " -b events";
			command = command + " -v time";
			command = command + " -t 3000";
			command = command + " *:I";
			dos.writeBytes(command + "\n");
			// Without "exit" the shell would stay open and readLine would block instead of
			// returning null.
			dos.writeBytes("exit" + "\n");
			dos.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(suProcess.getInputStream()), 20000);
			while (true) {
				String rec = reader.readLine();
				if (rec == null) {
					break;
				}

				// Lines containing "easytest" are skipped so this tool's own log output is not
				// reported.
				if (rec.contains("easytest"))
					continue;
				if (!flag) {
					if (rec.contains(keyword)) {
						// marker follows every matching line, so at the end it is the last match
						// in the dump whichever side of the old marker it fell on.
						marker = rec;// 记录最后一次查询的末尾标记
						// The line equal to the old marker is stored on the before side and starts
						// the after side; it is not repeated in the new result.
						if (rec.equals(lastMarker)) {
							beforeMarkerLog += rec + "\r\n";
							flag = true;
							continue;
						}

						beforeMarkerLog += rec + "\r\n";
					}
				} else {

					if (rec.contains(keyword)) {
						afterMarkerLog += rec + "\r\n";
						marker = rec;
					}
				}
			}
			// If nothing matched, marker is "" and the next poll returns every match again.
			lastMarker = marker;// 记录下最后一次查询的末尾标记
			loginApplication.setGlobalvariablesCompareStr(lastMarker);

			// flag stays false when the old marker was not found, so the whole match list is
			// returned.
			if (flag == false) {
				res = beforeMarkerLog;
			} else {
				res = afterMarkerLog;
			}
		} catch (IOException e) {
			AppLogger.getLogger().e(Log.getStackTraceString(e));
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		killLogcatProcess(processName);
		// Turns CRLF into the word 换行 so the text is sent as a single line.
		return res.replaceAll("\r\n", "换行");
	}

	/**
	 * @WhatItDoes: 关闭被测应用所属用户的logcat进程并停止定时器
	 * @param processName: 包名
	 */
	public void stopLog(String message, String processName) {
		// Clears the marker, kills logcat of the package's user and stops the timer; a second call
		// finds timer null and only does the kill.
		lastMarker = "";
		killLogcatProcess(processName);

		if (timer != null) {
			if (timerTask != null) {
				timerTask.cancel();
			}

			// Cancel lets the Timer thread end; a tick already running finishes its work.
			timer.cancel();// 退出计时器
			timer = null;
		}
	}

	public String createLog(String keyword, String process, String processName) {
		String command = "";
		if (logLevel == 0) { // Verbose
			command = "logcat -d -v time -t 2000 *:V";
		} else if (logLevel == 1) {// Debug
			command = "logcat -d -v time -t 2000 *:D";
		} else if (logLevel == 2) {// info
			command = "logcat -d -v time -t 2000 *:I";
		} else if (logLevel == 3) {// WARN
			command = "logcat -d -v time -t 4000 *:W";
		} else if (logLevel == 4) {// ERROR
			command = "logcat -d -v time -t 4000 *:E";
		}

		String logcatStr = runRootCommandforlogcat(command, keyword, process, processName);
		return logcatStr;
	}

	/**
	 * @WhatItDoes 抓取用户点击KeyLogcat按钮后指定关键字的logcat日志信息，并发送邮件
	 * @param keyword:  需要抓取的关键字
	 * @param sendAnnex:  是否选择发送相应的ANR日志附件(固定路径/data/anr/traces.txt)
	 * @param processName: 被测应用包名
	 */
	public void keyCatchLogcatSendEmail(final String command, final String nick, final String subject,
			final String duration, final String keyword, final String logPath, final String logUrl,
			final boolean sendAnnex, final String emailAddress, final String emailReason, final String processName) {

		// Kills logcat of the package's user on the calling thread before the worker starts.
		killLogcatProcess(processName);

		// Worker: runs the caller's command in su, waits, collects keyword lines, writes
		// logcat.log and emails it; when nothing matched it sends traces.txt or a notice email
		// instead.
		Thread dealsingle = new Thread(new Runnable() {
			@Override
			public void run() {

				AppLogger.getLogger().i("KeyCatchLogcat");
				DataOutputStream dos = null;
				try {
					keyCatchProcess = RootCommands.startSu();
					dos = new DataOutputStream(keyCatchProcess.getOutputStream());
				} catch (IOException e1) {
					AppLogger.getLogger().e(Log.getStackTraceString(e1));
					if (keyCatchProcess != null) {
						keyCatchProcess.destroy();
					}
					return;
				}

				try {
					dos.writeBytes(command + "\n");
					dos.writeBytes("exit" + "\n");
					dos.flush();
					// Waits 7 seconds after writing the command before reading; reading then
					// continues until the shell exits.
					Thread.sleep(7000);
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(keyCatchProcess.getInputStream()), 20000);
					// Cleared here so lines from an earlier call do not mix into this email.
					logcatBuffer = "";
					int i = 0;
					while (true) {
						String rec = reader.readLine();

						if (rec == null) {
							// End of output: every branch below runs once and then the loop
							// breaks.
							killLogcatProcess(processName);// 一个日志输出完后，要关闭该进程
							if (!"".equals(logcatBuffer) && logcatBuffer != null) {
								// Output goes to <logPath>/logcat/logcat.log; the folder is
								// created if it does not exist.
								String logPaths = logPath + "/logcat/";
								File file = new File(logPaths);
								if (!file.exists() && !file.isDirectory()) {
									file.mkdirs();
								}
								String fileLogPath = logPath + "/logcat/logcat.log";
								File f = new File(fileLogPath);
								if (f.exists())
									f.delete();

								FileWriter fw = new FileWriter(fileLogPath);
								BufferedWriter bw = new BufferedWriter(fw);
								bw.write(logcatBuffer);
								bw.close();
								fw.close();

								// With the annex option traces.txt is made readable as root; on
								// success both files are posted and traces.txt is removed only
								// when the trimmed response equals "200".
								if (sendAnnex) { // 用户选择发送ANR日志
									String cmds = "chmod 777 " + tracesPath;
									boolean status = RootCommands.runRootCommand(cmds);
									if (status) {
										String responseStr = "";
										try {
											// A JSONException leaves responseStr empty, so
											// traces.txt is kept.
											responseStr = HttpPoster.postTwoAnnexEmail(fileLogPath,
													tracesPath, UrlConfig.gettcpdumpserverUrl(), emailAddress,
													subject, emailReason);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										AppLogger.getLogger().i("logcat日志及ANR日志发送邮件结果：" + responseStr);
										if (responseStr.trim().equals("200")) {
											cmds = "rm /data/anr/traces.txt";
											RootCommands.runRootCommand(cmds);
										}
									} else {// 授权traces.Txt失败
										// chmod failed: only logcat.log is sent.
										try {
											String responseStr = HttpPoster.postEmail(fileLogPath,
													UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
													emailReason);
											AppLogger.getLogger().i("仅发送logcat日志邮件结果：" + responseStr);

										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								} else {
									// The response of this send is not checked or logged.
									try {
										HttpPoster.postEmail(fileLogPath,
												UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
												emailReason);

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} else { // 关键字查询的日志为空
								// No matching lines: traces.txt alone is sent when the annex is
								// chosen and chmod works; otherwise an HTML notice with a log link
								// is emailed.
								if (sendAnnex) {
									String cmds = "chmod 777 " + tracesPath;
									boolean status = RootCommands.runRootCommand(cmds);
									if (status) {
										String responseStr = "";
										try {
											responseStr = HttpPoster.postEmail(tracesPath,
													UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
													emailReason);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if (responseStr.trim().equals("200")) {
											cmds = "rm /data/anr/traces.txt";
											RootCommands.runRootCommand(cmds);
										}

									} else {
										String text = "";
										// The link time is one minute before now, e.g. 12:00:30
										// gives 11:59:30 in the "yyyy-MM-dd HH:mm:ss" format.
										long currentTime = System.currentTimeMillis();
										currentTime = currentTime - 60 * 1000;
										String tempstr = dateFormat.format(Long.valueOf(currentTime));
										String logUrlStr = UrlConfig.getrecentthreemiulogUrl(tempstr, logUrl);

										text = "Hi " + nick + ":<br>易测抓取到的缓冲区中被测应用日志为空，且ANR日志授权又失败，请校验手机root权限;<br>"
												+ "若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)：<a href=\"" + logUrlStr + "\">"
												+ logUrlStr + "</a>" + "<br><br><br><br> By 无线易测小组";

										final String text1 = text;
										// The notice is sent on its own thread; the worker logs
										// and finishes without waiting for it.
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													EmailSender.postEmail(emailAddress, subject, text1);
												} catch (ClientProtocolException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}).start();
										AppLogger.getLogger().i("logcat日志抓取内容为空，ANR日志授权又失败");
									}
								} else {

									String text = "";
									long currentTime = System.currentTimeMillis();
									currentTime = currentTime - 60 * 1000;
									String tempstr = dateFormat.format(Long.valueOf(currentTime));
									String logUrlStr = UrlConfig.getrecentthreemiulogUrl(tempstr, logUrl);
									text = "Hi " + nick + ":<br>易测抓取到的缓冲区中被测应用日志为空！<br>" + "若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)：<a href=\"" + logUrlStr
											+ "\">" + logUrlStr + "</a>" + "<br><br><br><br> By 无线易测小组";
									final String text1 = text;
									
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {

												EmailSender.postEmail(emailAddress, subject, text1);
											} catch (ClientProtocolException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).start();

									AppLogger.getLogger().i("logcat日志抓取内容为空，用户又选择不发送ANR日志");
								}
							}
							break;
						}

						if (rec.contains("easytest"))
							continue;
						// Matching lines are joined by two CRLFs: matches A then B give
						// "A\r\n\r\nB".
						if (rec.contains(keyword)) {
							i++;

							if (i == 1) {
								logcatBuffer = rec;
							} else {
								logcatBuffer += "\r\n" + "\r\n" + rec;
							}
						}

					}
				} catch (IOException e) {
					AppLogger.getLogger().e(Log.getStackTraceString(e));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} finally {
					// Closes stdin and destroys the shell whatever path the worker took.
					try {
						if (dos != null) {
							dos.close();
						}
						if (keyCatchProcess != null) {
							keyCatchProcess.destroy();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		dealsingle.start();
	}

	/**
	 * @WhatItDoes monkey执行期间被测应用crash或ANR后抓取logcat日志，上传服务端并发送邮件给用户
	 * @param keyword:需要抓取的关键字。
	 * @param nick: 用户旺旺名
	 * @param subject: 邮件subject标题
	 * @param jobId: 任务id
	 * @param emailAddress：邮件接收人
	 * @param mode:日志采集方式(0：crash后采集;1：ANR后采集并发送traces.txt)
	 * @param processName为被测包名
	 */
	public void monkeyCatchLogcatSendEmail(final String command, final String nick, final String subject, final String duration,
			final String keyword, final String logPath, final String jobId, final int mode, final String emailAddress,
			final String emailReason, final String processName, final String lastMarker) {

		// Kills logcat before the worker starts. lastMarker here is the parameter, which hides the
		// field, and this method does not update either.
		killLogcatProcess(processName);
		// Worker: mode 0 (crash) uploads only lines after lastMarker and emails all matches; mode
		// 1 (ANR) emails all matches plus traces.txt. With any other mode nothing is read, so
		// logcatBuffer keeps its earlier content.
		Thread dealsingle = new Thread(new Runnable() {
			@Override
			public void run() {
				AppLogger.getLogger().i("MonkeyCatchLogcat");
				
				DataOutputStream dos = null;
				int i = 0;// 记录查询的日志条数
				String logStatus = "";// 记录发送邮件后日志发送状态
				String beforeMarkerLog = "";// 记录查询日志末尾标记之前的logcat日志信息
				String afterMarkerLog = "";// 记录查询日志末尾标记之后的logcat日志信息
				boolean flag = false;
				String logStr = "";// 记录要上传给服务器的logcat日志信息
				try {
					monkeyProcess = RootCommands.startSu();
					dos = new DataOutputStream(monkeyProcess.getOutputStream());
				} catch (IOException e1) {
					AppLogger.getLogger().e(Log.getStackTraceString(e1));
					if (monkeyProcess != null) {
						monkeyProcess.destroy();
					}
					return;
				}

				try {
					dos.writeBytes(command + "\n");
					dos.writeBytes("exit" + "\n");
					dos.flush();
					// Waits 5 seconds after writing the command before reading.
					Thread.sleep(5000);

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(monkeyProcess.getInputStream()), 20000);
					if (mode == 0) { // crash后采集日志
						while (true) {
							String rec = reader.readLine();
							if (rec == null) {
								if (flag == false) {
									logStr = beforeMarkerLog;
								} else {
									logStr = afterMarkerLog;
								}
								break;
							}
							if (rec.contains("easytest"))
								continue;
							// logcatBuffer gets every matching line for the email, while
							// before/after split the same lines the way runRootCommandforlogcat
							// does to pick the upload text.
							if (flag == false) {
								if (rec.contains(keyword)) {
									i++;
									if (i == 1) {
										logcatBuffer = rec;
									} else {
										logcatBuffer += "\r\n" + "\r\n" + rec;
									}

									if (rec.equals(lastMarker)) {
										beforeMarkerLog += rec + "\r\n";
										flag = true;
										continue;
									}

									beforeMarkerLog += rec + "\r\n";
								}
							} else {
								if (rec.contains(keyword)) {
									i++;
									if (i == 1) {
										logcatBuffer = rec;
									} else {
										logcatBuffer += "\r\n" + "\r\n" + rec;
									}

									afterMarkerLog += rec + "\r\n";
								}
							}

						}
						// Before upload: CRLF becomes the word 换行, "+" becomes a space and double
						// quotes become single quotes.
						logStr = logStr.replaceAll("\r\n", "换行").replace("+", " ").replace("\"", "'");// 处理特殊字符
					} else if (mode == 1) {// ANR后采集日志
						// ANR mode keeps every matching line; "easytest" lines are not skipped
						// here.
						while (true) {
							String rec = reader.readLine();
							if (rec == null) {
								break;
							}

							if (rec.contains(keyword)) {
								i++;
								if (i == 1) {
									logcatBuffer = rec;
								} else {
									logcatBuffer += "\r\n" + "\r\n" + rec;
								}
							}
						}
					}
					killLogcatProcess(processName);// 一个日志输出完后，要关闭该进程

					// Upload and file writing happen only when some line matched; otherwise the
					// else branch below handles the empty case.
					if (!"".equals(logcatBuffer) && logcatBuffer != null) {

						if ("".equals(logStr) || logStr == null) {
							AppLogger.getLogger().i("username： " + nick
									+ ",Description: 执行monkeycrash或anr后获取到要上传服务器的logcat内容为空");
						} else {
							if (mode == 0) { // 上传logcat日志到服务端
								// The upload runs on its own thread; a response without "200" is
								// logged as an error.
								Map<String, String> map = new HashMap<String, String>();
								map.put("jobid", jobId);
								map.put("logstr", logStr.toString());
								new Thread(new Runnable() {
									@Override
									public void run() {
										String response = HttpPoster.doHttpPost(map,
												UrlConfig.getuploadLogcatToServerUrl());
										if (!response.contains("200")) { // 服务端返回异常
											AppLogger.getLogger().e("username： " + nick
													+ ",Description: 被测应用crash后，上传logcat日志到服务端，服务端返回失败，结果为:"
													+ response);
										}
									}
								}).start();
							}
						}

						String logPaths = logPath + "/logcat/";
						File file = new File(logPaths);
						if (!file.exists() && !file.isDirectory()) {
							file.mkdirs();
						}
						String fileLogPath = logPath + "/logcat/logcat.log";
						File f = new File(fileLogPath);
						if (f.exists())
							f.delete();

						FileWriter fw = new FileWriter(fileLogPath);
						BufferedWriter bw = new BufferedWriter(fw);
						bw.write(logcatBuffer);
						bw.close();
						fw.close();

						// ANR with matches: after chmod succeeds both files are posted; when the
						// response contains "200" the worker waits 10 seconds and then deletes
						// traces.txt.
						if (mode == 1) { // ANR后发送logcat日志及traces.txt
							String cmds = "chmod 777 " + tracesPath;
							boolean status = RootCommands.runRootCommand(cmds);
							if (status) {
								AppLogger.getLogger().i("username： " + nick
										+ ",Description: traces.txt文件授予777权限成功");
								try {
									String responseStr = HttpPoster.postTwoAnnexEmail(fileLogPath,
											tracesPath, UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
											emailReason);
									if (responseStr.contains("200")) { // 发送成功后删除traces.txt
										Thread.sleep(10000); // 延时10s后，再删除文件
										DeviceFiles.tracesFileDel();
										AppLogger.getLogger().i("username： " + nick
												+ ",Description: monkey执行期间被测应用ANR，发送ANR日志文件成功后，再删除traces.txt文件");
									} else {
										AppLogger.getLogger().e("username： " + nick
												+ ",Description: monkey执行期间被测应用ANR，缓冲区中有被测应用相应logcat日志,发送ANR日志文件及logcat日志失败,服务端返回结果为："
												+ responseStr);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							} else {// 授权traces.Txt失败
								AppLogger.getLogger().e("username： " + nick
										+ ",Description: traces.txt文件授予777权限失败");
								try {
									String responseStr = HttpPoster.postEmail(fileLogPath,
											UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
											emailReason);
									logStatus = responseStr;
								} catch (JSONException e) {
									e.printStackTrace();
								}
								AppLogger.getLogger().e("username： " + nick
										+ ",Description: monkey执行期间被测应用ANR,缓冲区中有被测应用相应logcat日志,traces.txt文件授予777权限失败,仅发送logcat日志文件的邮件结果："
										+ logStatus);
							}

						} else if (mode == 0) {// crash
							try {
								String responseStr = HttpPoster.postEmail(fileLogPath,
										UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
										emailReason);
								logStatus = responseStr;
								AppLogger.getLogger()
										.i("username： " + nick + ",Description: crash后缓冲区中有被测应用相应logcat日志发送日志邮件结果："
												+ logStatus);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							AppLogger.getLogger()
									.i("username： " + nick + ",Description: monkey执行期间被测应用Crash,缓冲区中有被测应用相应logcat日志,发送logcat日志文件的邮件结果："
											+ logStatus);
						}

					} else {
						// No matching lines: ANR mode tries to send traces.txt alone; crash mode
						// emails a notice with a log link.
						AppLogger.getLogger().e("username： " + nick
								+ ",Description: 抓取缓冲区中被测应用的Error级别logcat日志内容为空");
						if (mode == 1) {
							String cmds = "chmod 777 " + tracesPath;
							boolean status = RootCommands.runRootCommand(cmds);
							if (status) {
								AppLogger.getLogger().i("username： " + nick
										+ ",Description: traces.txt文件授予777权限成功");
								try {
									String responseStr = HttpPoster.postEmail(tracesPath,
											UrlConfig.gettcpdumpserverUrl(), emailAddress, subject,
											emailReason);
									if (responseStr.contains("200")) {
										Thread.sleep(10000); // 延时10s后，再删除文件
										DeviceFiles.tracesFileDel();
									} else {
										AppLogger.getLogger().e("username： " + nick
												+ ",Description: monkey执行期间被测应用ANR，缓冲区中没有被测应用相应logcat日志,仅发送ANR日志文件的失败,服务端返回结果为："
												+ responseStr);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {// 授权traces.Txt失败

								long currentTime = System.currentTimeMillis();
								currentTime = currentTime - 60 * 1000;
								String tempstr = dateFormat.format(Long.valueOf(currentTime));
								// The link is built from the time one minute ago and jobId.
								final String logUrlStr = UrlConfig.getrecentthreemiulogUrl(tempstr, jobId);

								final String text = "Hi " + nick
										+ ":<br>运行monkey时期间被测应用发生ANR，但易测抓取到的缓冲区中被测应用日志为空， 且ANR日志文件traces.txt授权失败，请校验系统root权限！<br>"
										+ "若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)：<a href=\"" + logUrlStr + "\">"
										+ logUrlStr + "</a>" + "<br><br><br><br> By 无线易测小组";

								// Sent on its own thread; the response is only logged.
								new Thread(new Runnable() {
									@Override
									public void run() {
										String responseStrs;
										try {
											responseStrs = EmailSender.postEmail(emailAddress, subject, text);
											AppLogger.getLogger().e("发送邮件结果返回值为：" + responseStrs);
										} catch (ClientProtocolException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								}).start();

								AppLogger.getLogger()
										.i("username： " + nick + ",Description: traces.txt文件授予777权限失败");
							}
						} else if (mode == 0) {// crash

							long currentTime = System.currentTimeMillis();
							currentTime = currentTime - 60 * 1000;
							String tempstr = dateFormat.format(Long.valueOf(currentTime));
							final String logUrlStr = UrlConfig.getrecentthreemiulogUrl(tempstr, jobId);

							final String text = "Hi " + nick + ":<br>运行monkey时期间被测应用发生Crash，但易测抓取到的缓冲区中被测应用日志为空;<br>"
									+ "若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)：<a href=\"" + logUrlStr + "\">"
									+ logUrlStr + "</a>" + "<br><br><br><br> By 无线易测小组";

							new Thread(new Runnable() {
								@Override
								public void run() {
									String responseStrs;
									try {
										responseStrs = EmailSender.postEmail(emailAddress, subject, text);
										AppLogger.getLogger().e("发送邮件结果返回值为：" + responseStrs);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}).start();

							AppLogger.getLogger().e("username： " + nick + ",Description: monkey执行期间被测应用Crash,"
									+ "缓冲区中没有被测应用相应logcat日志");

						}
					}
				} catch (IOException e) {
					AppLogger.getLogger().e(Log.getStackTraceString(e));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} finally {
					try {
						if (dos != null) {
							dos.close();
						}
						if (monkeyProcess != null) {
							monkeyProcess.destroy();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		dealsingle.start();
	}

	/**
	 * @WhatItDoes 获取通用采集的日志，发送到相关人员的邮箱中
	 * @param keyword 关键字或日志详细信息
	 * @param emailAddress
	 * @param emailReason
	 * AppPackage:被测包名
	 */
	public void generalCatchLogcatSendEmail(final String command, final String nick, final String subject,
			final String queryLog, final String keyword, final String logPath, final String emailAddress,
			final String emailReason, final String AppPackage) {

		// Kills logcat of the package's user before the worker starts.
		killLogcatProcess(AppPackage);
		// Worker: like keyCatchLogcatSendEmail but waits 5 seconds, does not clear logcatBuffer
		// first and sends nothing when the buffer is empty.
		Thread dealsingle = new Thread(new Runnable() {
			@Override
			public void run() {
				AppLogger.getLogger().i("GeneralCatchLogcat");
				
				DataOutputStream dos = null;
				try {
					generalProcess = RootCommands.startSu();
					dos = new DataOutputStream(generalProcess.getOutputStream());
				} catch (IOException e1) {
					AppLogger.getLogger().e(Log.getStackTraceString(e1));
					if (generalProcess != null) {
						generalProcess.destroy();
					}
					return;
				}

				try {
					dos.writeBytes(command + "\n");
					dos.writeBytes("exit" + "\n");
					dos.flush();
					Thread.sleep(5000);

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(generalProcess.getInputStream()), 20000);
					int i = 0;
					while (true) {
						String rec = reader.readLine();
						if (rec == null) {
							// Kill and the email happen once at end of output, before the loop
							// breaks.
							killLogcatProcess(AppPackage);// 一个日志输出完后，要关闭该进程
							if (!"".equals(logcatBuffer) && logcatBuffer != null) {

								String logPaths = logPath + "/logcat/";
								File file = new File(logPaths);
								if (!file.exists() && !file.isDirectory()) {
									file.mkdirs();
								}
								String fileLogPath = logPath + "/logcat/logcat.log";
								File f = new File(fileLogPath);
								if (f.exists())
									f.delete();

								FileWriter fw = new FileWriter(fileLogPath);
								BufferedWriter bw = new BufferedWriter(fw);
								bw.write(logcatBuffer);
								bw.close();
								fw.close();

								// Posted synchronously on this worker; a JSONException is caught
								// by the outer handler below.
								String responseStr = HttpPoster.postEmail(fileLogPath, UrlConfig.gettcpdumpserverUrl(),
										emailAddress, subject, emailReason);
								AppLogger.getLogger().i("发送邮件结果：" + responseStr);
							}
							break;
						}

						if (rec.contains("easytest"))
							continue;
						if (rec.contains(keyword)) {
							i++;

							if (i == 1) {
								logcatBuffer = rec;
							} else {
								logcatBuffer += "\r\n" + "\r\n" + rec;
							}
						}
					}
				} catch (IOException e) {
					AppLogger.getLogger().e(Log.getStackTraceString(e));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					try {
						if (dos != null) {
							dos.close();
						}
						if (generalProcess != null) {
							generalProcess.destroy();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		dealsingle.start();
	}

	/**
	 * A null or empty package name skips the kill; otherwise each call starts two ps processes,
	 * one for logcat rows and one to find the package's user.
	 */
	public void killLogcatProcess(String packageName) { // 当包名不为空时才kill进程
		if (packageName != null && !"".equals(packageName)) {
			List<ProcessInfo> processInfoList = getProcessInfoList(getAllLogcatProcess());
			killLogcatProc(processInfoList, packageName);
		}
	}
	/**
	 * @WhatItDoes:程序crash后获取被测应用日志信息
	 * @param keyword  日志过滤关键字
	 * @param processName 被测应用包名
	 * @param lastMarker 上一次查询日志的末尾标记
	 */
	public String afterCrashUploadLogcatToServer(String queryLog, String keyword, String sort, String tagStr,
			String processName, String lastMarker) {
		// Synchronous version of the marker split for a crash: returns matching lines after the
		// caller's lastMarker, or all matches if that line is not in the last 3000 lines. The
		// marker is not updated, so the caller keeps track of it; queryLog is replaced by the
		// fixed dump command.
		killLogcatProcess(processName);
		AppLogger.getLogger().i("AfterCrashUploadLogcatToServer");
		DataOutputStream dos = null;
		String res = "";
		String beforeMarkerLog = "";// 记录查询日志末尾标记之前的logcat日志
		String afterMarkerLog = "";// 记录查询日志末尾标记之后的logcat日志
		boolean flag = false;
		try {
			afterCrashProcess = RootCommands.startSu();
			dos = new DataOutputStream(afterCrashProcess.getOutputStream());
		} catch (IOException e1) {
			AppLogger.getLogger().e(Log.getStackTraceString(e1));
			// On su failure returns "" after a second kill.
			killLogcatProcess(processName);
			return res;
		}

		try {
			// 固定抓取system、main、events缓冲区中I级别以上的日志
			queryLog = "logcat -d";
			queryLog = queryLog + " -b system";
			queryLog = queryLog + " -b main";
			queryLog = queryLog + " -b events";
			queryLog = queryLog + " -v time";
			queryLog = queryLog + " -t 3000";
			queryLog = queryLog + " *:I";
			dos.writeBytes(queryLog + "\n");
			dos.writeBytes("exit" + "\n");
			dos.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(afterCrashProcess.getInputStream()), 20000);

			while (true) {
				String rec = reader.readLine();
				// End of output picks the result: only lines after the marker if it was found,
				// otherwise all matching lines.
				if (rec == null) {
					if (flag == false) {
						res = beforeMarkerLog;
					} else {
						res = afterMarkerLog;
					}
					break;
				}

				if (rec.contains("easytest"))
					continue;
				if (!flag) {
					if (rec.contains(keyword)) {
						// The marker line itself stays on the before side and is not in the after
						// result.
						if (rec.equals(lastMarker)) {
							flag = true;
							beforeMarkerLog += rec + "\r\n";
							continue;
						}
						beforeMarkerLog += rec + "\r\n";
					}
				} else {

					if (rec.contains(keyword))
						afterMarkerLog += rec + "\r\n";
				}

			}
		} catch (IOException e) {
			AppLogger.getLogger().e(Log.getStackTraceString(e));
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Unlike runRootCommandforlogcat, this shell is destroyed right after the read.
			if (afterCrashProcess != null) {
				afterCrashProcess.destroy();
			}
		}
		killLogcatProcess(processName);
		return res.replaceAll("\r\n", "换行"); // 将res中的换行符\r\n替换成“换行”文字
	}

	/**
	 * @WhatItDoes 获取被测应用的logcat日志，上传到服务端
	 * @param jobId 任务id
	 * @param keyword 关键字或日志详细信息
	 * @param processName 被测应用包名
	 */
	public void generalCatchLogcatUptoSer(final String command, final String jobId, final String keyword,
			final String processName) {
		// Kills logcat, then starts a worker that runs the command in su, waits 3 seconds,
		// collects matching lines into serverLogcat and uploads them with the job id.
		killLogcatProcess(processName);
		Thread dealsingle = new Thread(new Runnable() {
			@Override
			public void run() {
				AppLogger.getLogger().i("GeneralLogcatToSer");

				DataOutputStream dos = null;
				try {
					generalUploadProcess = RootCommands.startSu();
					dos = new DataOutputStream(generalUploadProcess.getOutputStream());
				} catch (IOException e1) {
					AppLogger.getLogger().e(Log.getStackTraceString(e1));
					if (generalUploadProcess != null) {
						generalUploadProcess.destroy();
					}
					return;
				}

				try {
					dos.writeBytes(command + "\n");
					dos.writeBytes("exit" + "\n");
					dos.flush();
					Thread.sleep(3000);

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(generalUploadProcess.getInputStream()), 20000);
					// Cleared before each read so only this run's lines are uploaded.
					serverLogcat = "";
					int i = 0;
					while (true) {
						String rec = reader.readLine();

						if (rec == null) {
							killLogcatProcess(processName);// 一个日志输出完后，要关闭该进程
							// Uploads only when something matched; the upload runs on a further
							// thread and its response is only logged.
							if (!"".equals(serverLogcat) && serverLogcat != null) {
								Map<String, String> logcatMap = new HashMap<String, String>();
								AppLogger.getLogger().i(
										"Description: jobid" + jobId + ",首次上传Server的logcatstr: " + serverLogcat.length());
								logcatMap.put("jobid", jobId);
								logcatMap.put("logstr", serverLogcat.toString());
								new Thread(new Runnable() {
									@Override
									public void run() {
										String response = HttpPoster.doHttpPost(logcatMap,
												UrlConfig.getuploadLogcatToServerUrl());
										AppLogger.getLogger().i(
												"Description: 上传logcat日志到服务端调用CrashGetLog.do接口结果： " + response);
									}
								}).start();
							} else {
								AppLogger.getLogger().e("抓取的被测应用logcat内容为空");
							}
							break;
						}

						if (rec.contains("easytest"))
							continue;
						// Lines are joined by two CRLFs, as in the email paths; unlike the monkey
						// crash upload, line breaks are sent unchanged.
						if (rec.contains(keyword)) {
							i++;
							if (i == 1) {
								serverLogcat = rec;
							} else {
								serverLogcat += "\r\n" + "\r\n" + rec;
							}

						}
					}
				} catch (IOException e) {
					AppLogger.getLogger().e(Log.getStackTraceString(e));
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} finally {
					try {
						if (dos != null) {
							dos.close();
						}
						if (generalUploadProcess != null) {
							generalUploadProcess.destroy();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});
		dealsingle.start();
	}


}
