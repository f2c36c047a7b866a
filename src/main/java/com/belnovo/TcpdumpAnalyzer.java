/*
 * Runs tcpdump through a root shell to write a pcap capture file, then on a second thread
 * memory-maps that file and walks its records as they are appended. Each Ethernet/IPv4 frame
 * becomes a NetPacketData that is handed to the single FilterDataNotify. When the reader runs out
 * of bytes it registers with FileChangeMonitor and waits on lock; fileChanged remaps the grown
 * file and resumes at currentPosition. TCP payloads are scanned for HTTP request and response
 * heads. Two maps keyed by sequence and acknowledgment numbers let split messages be joined and
 * let a response be attached to its request. finishAll flushes requests still held at the end.
 */
package com.belnovo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.easytest.http.RootCommands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.BufferUnderflowException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own FileChangeListener, so fileChanged is the only path that wakes the analysis
 * thread after it has parked on lock.
 */
public class TcpdumpAnalyzer implements FileChangeListener {

	private String filePath;
	private String tcpdumpPath = "/data/local/tmp/tcpdump";
	private String customParam;
	/**
	 * Monitor shared by the analysis thread and fileChanged; it guards waitingForData and the swap
	 * of fileChannel and mappedBuffer done by reopenFile.
	 */
	private Object lock = new Object();
	/**
	 * True only between the analysis thread setting it inside synchronized(lock) and fileChanged
	 * clearing it after a successful remap; fileChanged ignores change events while it is false.
	 */
	private boolean waitingForData = false;// 等待读取数据
	
	private Set<String> validAppHosts = new HashSet<String>();
	private Set<String> invalidHosts = new HashSet<String>();
	
	private FileChannel fileChannel = null;
	private MappedByteBuffer mappedBuffer;
	/**
	 * Byte offset of the start of the last record header read. reopenFile seeks back here after
	 * remapping, so an interrupted record is reread from its header; stop resets it to 0.
	 */
	private int currentPosition;

	/**
	 * Chooses the tcpdump filter in startTcpdump, and in handlePacket whether only HTTP-marked
	 * packets are forwarded.
	 */
	private Constants.PROTOCAL_TYPE protocol = Constants.PROTOCAL_TYPE.tcp;
	private boolean watchRegistered = false;
	private boolean stopped = false;
	/**
	 * Static, so the counter is shared by every instance; it is incremented once per frame of at
	 * least 34 bytes and is passed to the listener as the packet number; stop does not reset it.
	 */
	public static int currentNum=0;
	private FilterDataNotify filterNotify;
	private Thread captureThread;
	private Thread analysisThread;
	private Process tcpdumpProcess = null;
	private Map<Long, NetPacketData> packetsBySeq = new HashMap<Long, NetPacketData>();// 根据seqNum获取netPacket实例，只存包含http请求的包，并已发送出去的包
	private Map<Long, NetPacketData> packetsByAck = new HashMap<Long, NetPacketData>();// 根据ackNum获取netPacket实例，只存包含http请求的包，待重组

	/**
	 * The context argument is not kept; filePath may later be replaced by startTcpdump when the
	 * old file cannot be deleted.
	 */
	public TcpdumpAnalyzer(Context context, String tcpdumpFilePath) {
		this.filePath = tcpdumpFilePath;
	}

	public void setValidAppHost(String appHost) {
		validAppHosts.add(appHost);
	}
	
	public void setInValidHost(String host) {
		invalidHosts.add(host);
	}

	public void addFilterDataNotify(FilterDataNotify notify) {
		filterNotify = notify;
	}
	/**
	 * Only one listener is held, so this clears it whatever argument is passed.
	 */
	public void removeFilterDataNotify(FilterDataNotify notify) {
		filterNotify=null;
	}

	/**
	 * tcpdump可执行文件的路径，如/data/local/tmp/tcpdump
	 * 
	 * @param path
	 */
	public void setTcpdumpPath(String path) {
		tcpdumpPath = path;
	}

	public void setProtocal(Constants.PROTOCAL_TYPE protocal) {
		this.protocol = protocal;
	}

	/**
	 * 开启tcpdump 并把数据写入对应文件
	 */
	public void startTcpdump() {

		File f = new File(filePath);
		// If an old capture cannot be deleted, the first name of the form filePath+i (i from 0 to
		// 999) that does not exist is used instead; for example, if cap.pcap is locked and
		// cap.pcap0 exists, the capture goes to cap.pcap1. If all 1000 exist, filePath stays
		// unchanged.
		if (f.exists()) {
			if (!f.delete()) {
				for (int i = 0; i < 1000; i++) {
					String genFilePath = filePath + i;
					if (!new File(genFilePath).exists()) {
						filePath = genFilePath;
						break;
					}
				}
			}
		}

		// Runs tcpdump on its own thread because waitFor blocks until the capture process ends,
		// which normally happens through stop.
		captureThread = new Thread(new Runnable() {

			@Override
			public void run() {
				DataOutputStream os = null;
				// Ends a tcpdump started by an earlier call before starting a new one.
				if (tcpdumpProcess !=null) {
					tcpdumpProcess.destroy();
				}

				String cmd = null;
				// The tcp and http modes use the same tcp filter; -s 0 keeps whole frames. The
				// custom mode passes customParam verbatim with no -w, so where the capture goes
				// depends entirely on that string.
				if (Constants.PROTOCAL_TYPE.tcp == protocol) {
					cmd = tcpdumpPath + " tcp" + " -s 0 "
							+ " -w " + filePath;
				} else if (Constants.PROTOCAL_TYPE.udp == protocol) {
					cmd = tcpdumpPath + " udp" + " -s 0 "
							+ " -w " + filePath;
				} else if (Constants.PROTOCAL_TYPE.http == protocol) {
					cmd = tcpdumpPath + " tcp" + " -s 0 "
							+ " -w " + filePath;
				} else if (Constants.PROTOCAL_TYPE.custom == protocol) {
					cmd = tcpdumpPath + " " + customParam;
				}

				try {
					tcpdumpProcess = RootCommands.startSu();
					os = new DataOutputStream(tcpdumpProcess.getOutputStream());

					// The command goes to the su shell's stdin, followed by exit so that the shell
					// ends once tcpdump ends and waitFor returns.
					os.writeBytes(cmd + "\n");
					os.writeBytes("exit\n");
					os.flush();
					tcpdumpProcess.waitFor();

				} catch (Exception e) {
					Log.d("test", "the device is not rooted " + e.getMessage());
				} finally {
					try {
						if (os != null) {
							os.close();
						}
						tcpdumpProcess.destroy();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.d("test", "rooted SUC ");
				}
			}

		}, "startTcpdump");
		captureThread.start();
	}

	/**
	 * 执行shell命令
	 * 
	 * @param command
	 *            执行的命令
	 * @return 始终为true
	 */
	public static boolean runRootCommand(String command) {
		// Blocks until the root shell exits. All exceptions and errors are swallowed, which is why
		// the result carries no information.
		Process process = null;
		DataOutputStream os = null;
		try {
			process = RootCommands.startSu();
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();

		} catch (Exception e) {
		} catch (Throwable e) {
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 开始监听数据 
	 * 
	 * @throws BufferUnderflowException
	 */
	public void belnoVo() throws BufferUnderflowException{

		Log.d("test", "start belnoVo");
		// Cleared here so that a new analysis thread started after stop does not return at once
		// from the record loop.
		stopped = false;
		analysisThread = new Thread(new Runnable() {

			@Override
			public void run() {

				File fileFirst = new File(filePath);
				// Polls every five seconds (see the wait on this below) until tcpdump has created
				// the capture file.
				while (true) {
					if (fileFirst.exists()) {
						// The file is created by root; changing its owner to this app's uid lets
						// the unprivileged process open and map it.
						runRootCommand("chown " + android.os.Process.myUid() + " " + filePath + " && chmod 600 " + filePath);
						try {
							fileChannel = new RandomAccessFile(filePath,
									"r").getChannel();
						
							//建立文件映射
							mappedBuffer = fileChannel
									.map(FileChannel.MapMode.READ_ONLY, 0,
											fileChannel.size()).load();
							
							ByteOrder order = mappedBuffer.order();

							int magicNum = 0;
							int remaining = mappedBuffer.remaining();

							
							while (true) {
								// Forty bytes is the 24-byte pcap global header plus one 16-byte
								// record header; with less, control falls to the wait below and
								// the size is rechecked.
								if (remaining >= 40) {

									// A mapped buffer starts big-endian. The magic reading as
									// 0xd4c3b2a1 means the writer used the opposite order, so the
									// order is flipped; for example, a little-endian writer's
									// bytes d4 c3 b2 a1 read big-endian give 0xd4c3b2a1 and switch
									// the buffer to LITTLE_ENDIAN.
									magicNum = mappedBuffer.getInt();
									if (magicNum == 0xa1b2c3d4) {
										System.out.println("magicNum==0xa1b2c3d4");
									} else if (magicNum == 0xd4c3b2a1) {
										System.out.println("magicNum==0xd4c3b2a1");
										if (order.toString().equals(
												ByteOrder.BIG_ENDIAN
														.toString())) {
											
											mappedBuffer
													.order(ByteOrder.LITTLE_ENDIAN);
										} else {
											
											mappedBuffer
													.order(ByteOrder.BIG_ENDIAN);
										}
									}
									mappedBuffer.position(24);// 24是文件头，16是数据包头

									int[] packetHeader = readPacketHeader(mappedBuffer);
									// Outer loop: wait whenever no record header can be read.
									// Inner loop: read one record body, handle it, then read the
									// next header, waiting for it if needed.
									while (true) {
										if (packetHeader != null) {
											while (true) {
												// Checked once per record so that stop ends the
												// thread between packets.
												if (stopped) {
													return;
												}
												int contentLength=packetHeader[0];
												int originalLength=contentLength;
												// A negative captured length means the header cannot
												// be trusted; the listener is told and the thread
												// ends.
												if (contentLength<0) {
													if (filterNotify!=null) {
														filterNotify.onError();
													}
													return;
												}
												
												byte[] data = new byte[originalLength];
												try {
													// Throws without moving the position when the record
													// is only partly written, that is, when caplen
													// exceeds the bytes mapped so far.
													mappedBuffer.get(data, 0, contentLength);
												} catch (BufferUnderflowException e) {
													// After the wake-up, mappedBuffer is a new mapping
													// positioned at currentPosition by reopenFile; the
													// explicit position call below covers the same
													// header start.
													registerFileWatch();
													synchronized (lock) {
														try {
															waitingForData = true;
															lock.wait();
														} catch (InterruptedException e1) {
															e1.printStackTrace();
															return;
														}
													}
													Log.d("test", "error:"+contentLength+" "+data.length);
													e.printStackTrace();
													mappedBuffer.position(currentPosition);
													packetHeader = readPacketHeader(mappedBuffer);
													if (packetHeader == null) {
														break;
													}
													continue;
												}

												handlePacket(data, packetHeader[1], packetHeader[2]);

												// The loop below keeps waiting for file changes
												// until a full header with a plausible length is
												// available.
												packetHeader = readPacketHeader(mappedBuffer);
												while (packetHeader == null) {
													registerFileWatch();
													Log.d("test", "header null waiting");
													synchronized (lock) {
														try {
															waitingForData = true;
															lock.wait();
														} catch (InterruptedException e) {
															e.printStackTrace();
															return;
														}
													}
													packetHeader = readPacketHeader(mappedBuffer);
												}
											}
										}

										// Reached when the first header, or the header reread
										// after an underflow, was unreadable.
										Log.d("test", "header null waiting");
										registerFileWatch();
										synchronized (lock) {
											try {
												waitingForData = true;
												lock.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
												return;
											}
										}
										packetHeader = readPacketHeader(mappedBuffer);
									}
								}
								
							
								// registerFileWatch runs inside the lock so that no change event
								// can be handled before waitingForData is set and the thread is
								// parked.
								synchronized (lock) {
									try {
										registerFileWatch();//注册文件监听，文件变化时唤醒
										waitingForData = true;
										lock.wait();
										
									} catch (InterruptedException e) {
										e.printStackTrace();
										return;
									}
									// mappedBuffer was replaced by reopenFile, positioned at
									// currentPosition (0 here), so remaining now counts from the
									// start of the file.
									remaining = mappedBuffer.remaining();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} finally {
							try {
								fileChannel.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// The thread ends after the first file is processed or after any I/O or
						// mapping error; it does not go back to polling.
						return;
					} else {
						synchronized (this) {
							try {
								this.wait(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}
						}
					}

				}
			}
		}, "belnoVo");
		analysisThread.start();

	}

	/**
	 * Registers at most once until stop clears the flag. The flag is set even if registration
	 * threw, so a failed registration is not retried.
	 */
	private void registerFileWatch() {

		if (!watchRegistered) {

			try {
				FileChangeMonitor.getInstance().addFileChangeListener(
						TcpdumpAnalyzer.this, filePath ,100);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			watchRegistered = true;
		}
	}

	/**
	 * 读取数据包头信息
	 * 
	 * @param mappedByteBuffer
	 * @return
	 */
	private int[] readPacketHeader(MappedByteBuffer mappedByteBuffer) {

		int[] datalength = null;

		int newPosition = mappedByteBuffer.position();
		
		if (newPosition < currentPosition) {
			Log.d("test",
					"position < mCurrentPosition " + newPosition + "  "
							+ currentPosition);
		} else {
			currentPosition = newPosition;

			if (mappedByteBuffer.remaining() > 16 ) {
				int timesec = mappedByteBuffer.getInt();
				
				int timeusec = mappedByteBuffer.getInt();

				int caplen = mappedByteBuffer.getInt();
				
				int len = mappedByteBuffer.getInt();
				
				// 捕获长度超过文件头中的snaplen视为数据异常
				if (caplen <= mappedByteBuffer.getInt(16)) {
					datalength = new int[3];
					datalength[0] = caplen;
					datalength[1] = timesec;
					datalength[2] = timeusec;
				}

			}

		}
		return datalength;
	}

	/**
	 * 将4个字节数组的数据转换为IP字符串
	 * 
	 * @param data4Bytes
	 * @return
	 */
	private String ipToString(byte[] data4Bytes) {

		// Masking with 0xff turns signed bytes into 0 to 255, so (byte)0xC0 prints as 192 instead
		// of -64.
		return new StringBuffer().append(0xff & data4Bytes[0]).append('.')
				.append(0xff & data4Bytes[1]).append('.')
				.append(0xff & data4Bytes[2]).append('.')
				.append(0xff & data4Bytes[3]).toString();
	}

	/**
	 * 处理抓包到的网络包
	 * 以太网包格式：源MAC(6B)+目的MAC(6B)+类型(2B)+IP版本(4bit)+ip4报头长度(4bit)
	 * +服务质量(1B)+报文总长度(2B)+标识(2B)+DF\BF\MF标志(2bit)+分段偏移(13bit)+生存时间(1B)
	 * +协议类型(1B)+报头校验和(2B)+源IP(4B)+目的IP(4B)+(选项)填充+数据内容
	 * @param bitePacket
	 */
	private void handlePacket(byte[] bitePacket,int timesec,int timeusec) {
		
		// Thirty-four bytes is a 14-byte Ethernet header plus a minimal 20-byte IPv4 header, which
		// the fixed offsets below need.
		if (bitePacket == null || bitePacket.length < 34) {
			return;
		}
		// Counted before the header checks, so frames rejected later still use up a number.
		currentNum+=1;
		NetPacketData netPacketData =new  NetPacketData();
		netPacketData.setLength(bitePacket.length);
		netPacketData.setTime(timesec);
		netPacketData.setTimeMicro(timeusec);
		
		byte[] sourceMac = new byte[4];
		// Offsets 26 and 30 are 14 + 12 and 14 + 16, the IPv4 source and destination addresses.
		System.arraycopy(bitePacket, 26, sourceMac, 0, 4);
		String srcMac = ipToString(sourceMac);
		netPacketData.setSrcIp(srcMac);
		
		byte[] destMac = new byte[4];
		System.arraycopy(bitePacket, 30, destMac, 0, 4);
		String dstMac = ipToString(destMac);
		netPacketData.setDstIp(dstMac);
		
		
		// The low nibble of the first IPv4 byte counts 32-bit words; 0x45 gives 5 × 4 = 20 bytes,
		// and the largest value, 15, gives 60, which still fits in a byte.
		byte ip4Len = bitePacket[14];
	    ip4Len = (byte) (ip4Len & 0xF);
	    ip4Len *= 4;  //ipv4报头长度
		// Rejects an IHL below 5 or a frame too short to hold the whole IP header.
		if (ip4Len < 20 || bitePacket.length < 14 + ip4Len) {
			return;
		}
		byte[] data =new byte[ip4Len];
		System.arraycopy(bitePacket, 14, data, 0, data.length);
		Ipv4Header ipV4Header =new Ipv4Header();
		ipV4Header.unpackHeader(data);
		netPacketData.setIpV4Header(ipV4Header);
		ipV4Header.getTotalLength();
		// 取协议类型(1B)
		byte protocolType = ipV4Header.getProtocol();

			// 取数据(以太网包头为14字节)
			byte[] cmd = new byte[bitePacket.length - ip4Len -14];
			// cmd holds everything after the IP header: the transport header plus its payload.
			System.arraycopy(bitePacket, ip4Len+14, cmd, 0, cmd.length);
			// 如果是tcp
			if (protocolType == Ip4Type.TCP.ordinal()) {
				netPacketData.setProtocol(Ip4Type.TCP);
				TcpHeader tcpHeader = new TcpHeader();
				tcpHeader.unpackHeader(cmd,ipV4Header);
				int headerOffset = tcpHeader.getDataOffset();  //TCP报头偏移
				netPacketData.setInfo(tcpHeader.getSummary());
				netPacketData.setTcpHeader(tcpHeader);
				
				// 重组相关
				boolean isReAssemble = false;
				long seqNum = tcpHeader.getSequenceNumber();
				byte controlBits = tcpHeader.getControlBits();
				
				byte [] assembleData=null;
				// Bits 0x01 and 0x10 of the TCP flags byte are FIN and ACK. Such a packet, when a
				// request is stored under its sequence number and it travels opposite to the first
				// collected segment, triggers joining every collected segment into assembleData.
				if ((controlBits & 1) != 0 && (controlBits & 0x10) != 0) {
					NetPacketData handShakePacket = packetsBySeq.get(seqNum);
					if (handShakePacket != null) {
						List<NetPacketData> segmentPacketDataList = handShakePacket.getSegmentPacketDataList();
						if (segmentPacketDataList != null && segmentPacketDataList.size() > 0) {
							NetPacketData fistHandShakeRequestPacketData = segmentPacketDataList.get(0);// 首个http请求的包相关实例
							if (netPacketData.getSrcIp().equals(fistHandShakeRequestPacketData.getDstIp()) && netPacketData.getDstIp().equals(fistHandShakeRequestPacketData.getSrcIp())) {
								isReAssemble = true;
								Iterator<NetPacketData> it = segmentPacketDataList.iterator();
								ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
								while (it.hasNext()) {
									NetPacketData npd = it.next();
									if (npd != null && npd.getSegmentData() != null && npd.getSegmentData().length > 0) {
										try {
											outputSteam.write(npd.getSegmentData());
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
								assembleData = outputSteam.toByteArray();
							}
							
						}
					}
				}
				// False means the packet was absorbed as a segment or consumed by a reassembly, so
				// it must not be reported as a new packet.
				if (!parseTcpPayload(netPacketData, tcpHeader, ip4Len, 14, headerOffset, bitePacket, isReAssemble, assembleData,ipV4Header)) {
					return;
				}
				
			} else if (protocolType == Ip4Type.UDP.ordinal()) {
				UdpHeader udpHeader =new UdpHeader();
				udpHeader.unpackHeader(cmd);
				netPacketData.setInfo(udpHeader.getSummary());
				netPacketData.setProtocol(Ip4Type.UDP);
			}
		
		// In http mode only packets that parseTcpPayload marked HTTP are reported; every other
		// mode reports all frames, including those that are neither TCP nor UDP.
		if (Constants.PROTOCAL_TYPE.http == protocol && netPacketData.getProtocol() == Ip4Type.HTTP) {
			if (filterNotify!=null) 
				filterNotify.onNewNetPacket(netPacketData, currentNum);
			
		}else if(Constants.PROTOCAL_TYPE.http != protocol){
			if (filterNotify!=null) 
				filterNotify.onNewNetPacket(netPacketData, currentNum);
			
		}
	}
	
	/**
	 * 解析tcp负载中的http数据
	 */
	private boolean parseTcpPayload(NetPacketData netPacketData, TcpHeader tcpHeader, int ip4Length, int blockLength, int headerOffset, byte[] bitePacket,boolean isReAssemble,byte[] isReAssembleData,Ipv4Header ipv4Header) {
			// Runs only when there is payload after the link, IP and TCP headers, or when
			// reassembled bytes are supplied. blockLength is 14 from handlePacket and 0 from
			// finishAll. The return value tells the caller whether to report the packet.
			if (bitePacket.length> ip4Length + blockLength + headerOffset || isReAssemble) {
				byte cmd [];
				
				if(!isReAssemble){
					 cmd =new byte[bitePacket.length- ip4Length - blockLength -headerOffset];
					System.arraycopy(bitePacket, ip4Length+blockLength+headerOffset, cmd, 0, cmd.length);
				}else{
					cmd =isReAssembleData;
				}
			
				boolean needReAssemble=false;
				long ackNum=tcpHeader.getAcknowledgmentNumber();
				
				NetPacketData requestPacket = packetsByAck.get(ackNum);
				int destPort=tcpHeader.getDestPort();
				// Joins a port-80 segment to the earlier segment parked in packetsByAck under the
				// same ack when both have the same addresses. For example, a parked 1000-byte
				// segment without a blank line plus this 200-byte segment gives a 1200-byte
				// buffer.
				if (requestPacket!=null&&destPort==80) {
					if(!isReAssemble) {			
						String srcIpAndPort	=null;	
						String dstIpAndPort=null;
						List<NetPacketData> packetDataList = requestPacket.getSegmentPacketDataList();
						
						srcIpAndPort = requestPacket.getSrcIp();
						dstIpAndPort = requestPacket.getDstIp();
						String srcIpAndPort1 = netPacketData.getSrcIp();
						String dstIpAndPort1 = netPacketData.getDstIp();
						if (!TextUtils.isEmpty(srcIpAndPort)
								&& !TextUtils.isEmpty(dstIpAndPort)
								&& srcIpAndPort.equals(srcIpAndPort1)
								&& dstIpAndPort.equals(dstIpAndPort1)) {
							needReAssemble=true;
							//数据重组
							byte [] newbyte =new byte[cmd.length+requestPacket.getSegmentData().length];
							System.arraycopy(requestPacket.getSegmentData(), 0, newbyte, 0, requestPacket.getSegmentData().length);
							System.arraycopy(cmd, 0, newbyte, requestPacket.getSegmentData().length, cmd.length);
							cmd=newbyte;
						}	
					}
				}
				
				// The index must be above 0, so a buffer that starts with the blank line counts as
				// having no head.
				int headSeparatorIndex=KmpSearch.indexOf(cmd, new byte[]{'\r','\n','\r','\n'});
				
				// 合并包，紧接其上个包的Ack序列号对应的httpRequestPacket
				if (headSeparatorIndex > 0) {
					// The parked segment is dropped only once the joined buffer holds a complete
					// head; otherwise it stays and waits for more.
					if(needReAssemble)
						packetsByAck.remove(ackNum);
					
						byte[] headerBuf = new byte[headSeparatorIndex];
						System.arraycopy(cmd, 0, headerBuf, 0, headerBuf.length);
						String headerTxt = new String(headerBuf);
						String [] rows = headerTxt.split("\r\n");
						String info = "";
						if (rows.length > 0) {

							String firstLineVal = rows[0].trim();
							// A valid first line splits on spaces into at least method, target and
							// version.
							String[] firstLineValSep = firstLineVal.split(" ");
							
							// 首行至少3段
							if (firstLineValSep.length >= 3) {
								if (firstLineVal.startsWith("GET")	|| firstLineVal.startsWith("POST")) {
									netPacketData.setProtocol(Ip4Type.HTTP);
									info = firstLineVal;
									netPacketData.setInfo(info);
									// request
									Map<String,String> httpHeader=new HashMap<String, String>();
									// Header lines must split on ": " into exactly two parts. A
									// value that itself contains ": " is dropped, and a repeated
									// name keeps its last value.
									for (int i = 1; i < rows.length; i++) {
										String hanleRow = rows[i];
										if (TextUtils.isEmpty(hanleRow)) {
											break;
										}
							
										String[] hanleRowSep = hanleRow.split(": ");
										if (hanleRowSep.length == 2) {
											httpHeader.put(hanleRowSep[0], hanleRowSep[1]);
										}
									}
									netPacketData.setHttpHeader(httpHeader);
									if (httpHeader.containsKey("Host")) {
										String hostValue = httpHeader.get("Host");//域名
										if (!TextUtils.isEmpty(hostValue)) {
											
											StringBuilder urlSb =new StringBuilder();
											urlSb.append("http://").append(hostValue);
											
											try {
												String url = URLDecoder.decode(firstLineValSep[1], "UTF-8");
												urlSb.append(url);
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}catch(Exception e){
												e.printStackTrace();
												urlSb.append(firstLineValSep[1]);
											}
											netPacketData.setUrl(urlSb.toString());
										}
									}
									netPacketData.setSegmentData(cmd);
									
									// A joined request is keyed by its first segment's sequence
									// number, not by the later one.
									long srqNum=tcpHeader.getSequenceNumber();
									if (needReAssemble)
										srqNum=requestPacket.getTcpHeader().getSequenceNumber();
									
									// If response segments were already collected under this key,
									// they are joined now and parsed as a response. A fresh
									// NetPacketData carries the time of the last segment, and the
									// header's sequence number is set to the stored request's next
									// sequence so that the response branch removes that same
									// entry.
									NetPacketData handShakePacket = packetsBySeq.get(srqNum);
									if (handShakePacket != null) {
										List<NetPacketData> segmentPacketDataList = handShakePacket.getSegmentPacketDataList();
										if (segmentPacketDataList != null && segmentPacketDataList.size() > 0) {
											NetPacketData firstHandShakeRequest = segmentPacketDataList.get(0);// 首个http请求的包相关实例
											if (netPacketData.getSrcIp().equals(firstHandShakeRequest.getDstIp()) && netPacketData.getDstIp().equals(firstHandShakeRequest.getSrcIp())) {
												Iterator<NetPacketData> it = segmentPacketDataList.iterator();
												ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
												while (it.hasNext()) {
													NetPacketData npd = it.next();
													if (npd != null && npd.getSegmentData() != null
															&& npd.getSegmentData().length > 0) {
														try {
															outputSteam.write(npd.getSegmentData());
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
												}
												byte[] reAssembleData = outputSteam.toByteArray();
												tcpHeader.setSequenceNumber(handShakePacket.getTcpHeader().getNextSeqNum());
												NetPacketData requestPacketData =new NetPacketData();
												if (segmentPacketDataList.size()>0) {
													requestPacketData.setTime(segmentPacketDataList.get(segmentPacketDataList.size()-1).getTime());
													requestPacketData.setTimeMicro(segmentPacketDataList.get(segmentPacketDataList.size()-1).getTimeMicro());
												}
												parseTcpPayload(requestPacketData, tcpHeader, ip4Length, blockLength,headerOffset, bitePacket, true, reAssembleData, ipv4Header);
											}
										}
									}
									// 请求的HttpRequestPacket入Map
									packetsBySeq.put(tcpHeader.getNextSeqNum(),netPacketData);
									return true;
								} else if (firstLineVal.startsWith("HTTP")) {
									netPacketData.setProtocol(Ip4Type.HTTP);
									info = firstLineVal;
									netPacketData.setInfo(info);
									// The status code is the second token: "HTTP/1.1 200 OK" gives
									// "200".
									netPacketData.setCode(firstLineValSep[1]);
									netPacketData.setHTTPResponse(true);
									// response
									Map<String,String> httpHeader=new HashMap<String, String>();
									for (int i = 1; i < rows.length; i++) {
										String hanleRow = rows[i];
										if (TextUtils.isEmpty(hanleRow)) {
											break;
										}
										String[] hanleRowSep = hanleRow.split(": ");

										if (hanleRowSep.length == 2) {
											httpHeader.put(hanleRowSep[0], hanleRowSep[1]);
										}
									}
									netPacketData.setHttpHeader(httpHeader);
									
									// Only a reassembled response has its body decoded and is
									// attached to a request; the caller set the sequence number to
									// that request's key.
									if (isReAssemble) {//数据重组中，更新请求方的信息
										//删除请求包的映射
										NetPacketData requestDelete = packetsBySeq.remove(tcpHeader.getSequenceNumber());
									
										netPacketData.setLength(cmd.length);
										// The body starts four bytes after the head index; a head
										// ending at 120 in a 500-byte buffer leaves 500 − 120 − 4
										// = 376 body bytes from offset 124.
										int bodyLen= cmd.length-headSeparatorIndex - 4;
										if (bodyLen>0) {
											byte dstValue[] =new byte[bodyLen];
											System.arraycopy(cmd, headSeparatorIndex+4, dstValue, 0, dstValue.length);
											
											if (httpHeader.containsKey("Transfer-Encoding")) {
												String transferEncoding = httpHeader.get("Transfer-Encoding");
												if (!TextUtils.isEmpty(transferEncoding) && transferEncoding.equalsIgnoreCase("chunked")) {
													// Chunked framing is removed before gzip is undone,
													// since content coding sits inside transfer coding;
													// if decompression fails, the compressed bytes are
													// kept.
													dstValue = ByteUtils.getChunkData(dstValue);
												}
											}
											
											if (httpHeader.containsKey("Content-Encoding")) {
												String contentEncoding = httpHeader.get("Content-Encoding");
												if (!TextUtils.isEmpty(contentEncoding) && contentEncoding.equalsIgnoreCase("gzip")) {
													try {
														dstValue = ByteUtils.decompress(dstValue);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
											
											netPacketData.setHttpBody(new String(dstValue));
										
											// A response with no stored request returns true and
											// is reported as an ordinary packet. Otherwise the
											// request is re-reported through onUpdateNetPacket and
											// false suppresses the response itself.
											if (requestDelete == null) {
												return true;
											}
											requestDelete.setHttpResponseNetPacketData(netPacketData);
											if (filterNotify!=null) 
												filterNotify.onUpdateNetPacket(requestDelete,currentNum);
											return false;
										}
										if (requestDelete != null) {
											requestDelete.setHttpResponseNetPacketData(netPacketData);
											if (filterNotify!=null) 
												filterNotify.onUpdateNetPacket(requestDelete,currentNum);
										}
										return false;
									}
									//非重组的响应包按分片处理
									return !appendSegment(netPacketData,cmd,tcpHeader);
								} else {
									// Any other first line, including one with fewer than three
									// tokens, is handled as a possible continuation segment.
									if (appendSegment(netPacketData,cmd,tcpHeader)) {
										return false;
									}
								}
							} else {
								if (appendSegment(netPacketData,cmd,tcpHeader)) {
									return false;
								}
							}
							
							
						}	else {
							if (appendSegment(netPacketData,cmd,tcpHeader)) {
								return false;
							}
						}
						
					
				} else {// 不带有header信息的分片/重组包
					if (appendSegment(netPacketData,cmd,tcpHeader)) {
						return false;
					}
				}
				
			}
		// Packets with no payload beyond their headers, and segments that appendSegment did not
		// attach, end here and are reported.
		return true;
	
	}

	@Override
	public void fileChanged(File monitoredFile) {

		Log.d("test", "fileChanged");
			// Runs only while the analysis thread is parked. The lock makes the remap and the flag
			// reset atomic with respect to that thread.
			synchronized (lock) {

				if (waitingForData) {
					try {
						fileChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// If remapping fails, the thread stays parked and waitingForData stays true,
					// so the next change event tries again.
					if (reopenFile()) {
						waitingForData = false;
						lock.notify();
					}
				}
			}
		

	}

	/**
	 * 重新打开文件
	 * 
	 * @return
	 */
	private boolean reopenFile() {

		boolean b = true;
		try {
			fileChannel = new RandomAccessFile(filePath, "r").getChannel();
			fileChannel.size();
			mappedBuffer = fileChannel
					.map(FileChannel.MapMode.READ_ONLY, 0,
							fileChannel.size()).load();

			ByteOrder order = mappedBuffer.order();
			int remaining = mappedBuffer.remaining();
			if (remaining < currentPosition) {
				b = false;
			} else {
				int magicNum = mappedBuffer.getInt();
				if (magicNum == 0xa1b2c3d4) {
					System.out.println("magicNum==0xa1b2c3d4");
				} else if (magicNum == 0xd4c3b2a1) {
					System.out.println("magicNum==0xd4c3b2a1");
					if (order.toString()
							.equals(ByteOrder.BIG_ENDIAN.toString())) {
						mappedBuffer
								.order(ByteOrder.LITTLE_ENDIAN);
					} else {
						mappedBuffer
								.order(ByteOrder.BIG_ENDIAN);
					}

				}
				mappedBuffer.position(currentPosition);//跳到之前读取的位置
			}

		} catch (FileNotFoundException e) {
			b = false;
			e.printStackTrace();
		} catch (IOException e) {
			b = false;
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * The stopped flag ends the record loop, and the interrupts break any lock.wait or polling
	 * wait through InterruptedException. Resetting watchRegistered lets a later run register
	 * again.
	 */
	public void stop() {
		if (tcpdumpProcess!=null)
			tcpdumpProcess.destroy();
		stopped = true;
		watchRegistered = false;
		FileChangeMonitor.getInstance().removeFileChangeListener(TcpdumpAnalyzer.this, filePath);
		if (captureThread!=null)
			captureThread.interrupt();
		if (analysisThread !=null)
			analysisThread.interrupt();
		waitingForData = false;
		currentPosition = 0;
	}

	public void setCustomParam(String customParam) {
		this.customParam = customParam;
	}

	/**
	 * 将不含http头的分片数据挂到对应的请求包上
	 * 
	 * @param netPacketData
	 * @param data
	 * @param tcpHeader
	 * @return 是否已作为分片挂到已有请求包上
	 */
	private boolean appendSegment(NetPacketData netPacketData, byte[] data, TcpHeader tcpHeader) {
		boolean handled = false;
				long ackNum = tcpHeader.getAcknowledgmentNumber();
				long seqNum = tcpHeader.getSequenceNumber();
			
				int destPort = tcpHeader.getDestPort();
				if (packetsBySeq.containsKey(ackNum)) {
					NetPacketData segmentPacketData=packetsBySeq.get(ackNum);
					if (segmentPacketData != null) {
						
						Map<String, String> httpHeader = netPacketData.getHttpHeader();
						if (httpHeader != null && httpHeader.containsKey("Transfer-Encoding")
								&& (httpHeader.containsKey("Connection") || httpHeader.containsKey("connection"))) {
							String transferEncoding = httpHeader.get("Transfer-Encoding");
							String connection = httpHeader.get("Connection");
							if (TextUtils.isEmpty("Connection")) {
								connection = httpHeader.get("connection");
							}
							if (!TextUtils.isEmpty(transferEncoding) && transferEncoding.equalsIgnoreCase("chunked")
									&& !TextUtils.isEmpty(connection)) {
								connection.equalsIgnoreCase("Connection");
							}

						}

						List<NetPacketData> segmentPacketDataList =segmentPacketData.getSegmentPacketDataList();
						if (segmentPacketDataList == null) {
							segmentPacketDataList =new ArrayList<NetPacketData>();
							segmentPacketData.setSegmentPacketDataList(segmentPacketDataList);
						}
					
						// An empty or null payload also counts as all-zero and is not added.
						boolean isContentZero = true;
						if (data != null && data.length > 0) {
							for (byte temp : data) {
								if (temp != 0) {
									isContentZero = false;
									break;
								}
							}
						}
						if (!isContentZero) {
							netPacketData.setSegmentData(data);
							segmentPacketDataList.add(netPacketData);
						}
						handled = true;
					}

				} else if (destPort ==80 && data.length>0) {
					netPacketData.setSegmentData(data);
					List<NetPacketData> segmentPacketDataList =netPacketData.getSegmentPacketDataList();
					if (segmentPacketDataList == null) {
						segmentPacketDataList =new ArrayList<NetPacketData>();
						netPacketData.setSegmentPacketDataList(segmentPacketDataList);
					}
					segmentPacketDataList.add(netPacketData);
					packetsByAck.put(ackNum, netPacketData);
				}else if(packetsBySeq.containsKey(seqNum)){
					NetPacketData segmentPacketData=packetsBySeq.get(seqNum);
					String dstIpAndPort = segmentPacketData.getSrcIp();
					
					String srcIpAndPort = segmentPacketData.getDstIp();
					
					Ip4Type ip4ProtocalType = segmentPacketData.getProtocol();
					//处理异常包
					if (!TextUtils.isEmpty(dstIpAndPort) && dstIpAndPort.equals(netPacketData.getSrcIp())
							&& !TextUtils.isEmpty(srcIpAndPort) && srcIpAndPort.equals(netPacketData.getDstIp()) && ip4ProtocalType == Ip4Type.HTTP) {
						// The stored request's next sequence is totalLength − getIhl() −
						// getDataOffset() + sequence; for example, 540 − 20 − 20 + 1000 = 1500.
						// When it equals this packet's sequence, the entry is moved to the key
						// that this packet's lengths give by the same formula.
						long seqnum = segmentPacketData.getIpV4Header().getTotalLength()
								- segmentPacketData.getIpV4Header().getIhl()
								- segmentPacketData.getTcpHeader().getDataOffset()
								+ segmentPacketData.getTcpHeader().getSequenceNumber();
						if (seqnum == netPacketData.getTcpHeader().getSequenceNumber()) {
							seqnum = netPacketData.getIpV4Header().getTotalLength() + seqNum
									- netPacketData.getIpV4Header().getIhl() - tcpHeader.getDataOffset(); 
							packetsBySeq.remove(seqNum);
							packetsBySeq.put(seqnum, segmentPacketData);
						}
					}
				}
		return handled;
	}
	/**
	 * 数据处理完
	 */
	public void finishAll(){
		// Works on a copy because parseTcpPayload removes entries from packetsBySeq while the loop
		// runs.
		Map<Long, NetPacketData> tempPacketsMap=new HashMap<Long, NetPacketData>(packetsBySeq);
		Iterator<Map.Entry<Long, NetPacketData>> iterator = tempPacketsMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, NetPacketData> next = iterator.next();
			long seqNum =next.getKey();
			
			NetPacketData requestNetpacketData=next.getValue();
			byte [] segmetData=new byte[0];
			
			List<NetPacketData> segmentPacketDataList = requestNetpacketData.getSegmentPacketDataList();
			boolean isReAssemble=false;
			if (segmentPacketDataList != null && segmentPacketDataList.size() > 0) {
				NetPacketData firstSeqNewtPacket = segmentPacketDataList.get(0);// 首个http请求的包相关实例
				// Bytes are joined only when the first segment travels opposite to the request.
				// Otherwise segmetData stays empty with isReAssemble false, the length test in
				// parseTcpPayload fails, and nothing is reported.
				if (requestNetpacketData.getSrcIp().equals(firstSeqNewtPacket.getDstIp()) && requestNetpacketData.getDstIp().equals(firstSeqNewtPacket.getSrcIp())) {
					isReAssemble=true;
					Iterator<NetPacketData> it = segmentPacketDataList.iterator();
					ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
					while (it.hasNext()) {
						NetPacketData npd = it.next();
						if (npd != null && npd.getSegmentData() != null && npd.getSegmentData().length > 0) {
							try {
								outputSteam.write(npd.getSegmentData());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					segmetData = outputSteam.toByteArray();
								
				}
				TcpHeader tcpHeader = requestNetpacketData.getTcpHeader();
				// The stored header is rewritten with the map key, so that the response branch of
				// parseTcpPayload removes this request and attaches the response to it.
				tcpHeader.setSequenceNumber(seqNum);
				parseTcpPayload(new NetPacketData(), tcpHeader, requestNetpacketData.getIpV4Header().getIhl(), 0, 20, segmetData, isReAssemble, segmetData, requestNetpacketData.getIpV4Header());
				
			}
		}
	}

}
