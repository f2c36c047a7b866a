package com.belnovo;

import java.util.List;
import java.util.Map;

/**
 * One captured packet as TcpdumpAnalyzer reads it, and for HTTP the request or response it
 * carries: the URL of a request, the code, headers and decoded body of a response, and the
 * segments that belong to it.
 */
public class NetPacketData {
	private int length;
	private int time;
	private int timeMicro;
	private String srcIp;
	private String dstIp;
	private Ipv4Header ipV4Header;
	private TcpHeader tcpHeader;
	private Ip4Type protocol;
	private String info;
	private String url;
	private String code;
	private boolean httpResponse;
	private String httpBody;
	private Map<String, String> httpHeader;
	private byte[] segmentData;
	private List<NetPacketData> segmentPacketDataList;
	private NetPacketData httpResponseNetPacketData;

	/** Captured length in bytes. */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/** Capture time: seconds since 1970 and the microseconds within that second. */
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getTimeMicro() {
		return timeMicro;
	}

	public void setTimeMicro(int timeMicro) {
		this.timeMicro = timeMicro;
	}

	public String getSrcIp() {
		return srcIp;
	}

	public void setSrcIp(String srcIp) {
		this.srcIp = srcIp;
	}

	public String getDstIp() {
		return dstIp;
	}

	public void setDstIp(String dstIp) {
		this.dstIp = dstIp;
	}

	public Ipv4Header getIpV4Header() {
		return ipV4Header;
	}

	public void setIpV4Header(Ipv4Header ipV4Header) {
		this.ipV4Header = ipV4Header;
	}

	public TcpHeader getTcpHeader() {
		return tcpHeader;
	}

	public void setTcpHeader(TcpHeader tcpHeader) {
		this.tcpHeader = tcpHeader;
	}

	public Ip4Type getProtocol() {
		return protocol;
	}

	public void setProtocol(Ip4Type protocol) {
		this.protocol = protocol;
	}

	/** A one-line description: the TCP/UDP summary, or an HTTP request or status line. */
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The HTTP status code of a response, e.g. "200". */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isHTTPResponse() {
		return httpResponse;
	}

	public void setHTTPResponse(boolean httpResponse) {
		this.httpResponse = httpResponse;
	}

	/** The response body, de-chunked and unzipped. */
	public String getHttpBody() {
		return httpBody;
	}

	public void setHttpBody(String httpBody) {
		this.httpBody = httpBody;
	}

	public Map<String, String> getHttpHeader() {
		return httpHeader;
	}

	public void setHttpHeader(Map<String, String> httpHeader) {
		this.httpHeader = httpHeader;
	}

	/** The TCP payload of this packet (for a reassembled message, all of it). */
	public byte[] getSegmentData() {
		return segmentData;
	}

	public void setSegmentData(byte[] segmentData) {
		this.segmentData = segmentData;
	}

	/** For a request: the packets of its response, in order. */
	public List<NetPacketData> getSegmentPacketDataList() {
		return segmentPacketDataList;
	}

	public void setSegmentPacketDataList(List<NetPacketData> segmentPacketDataList) {
		this.segmentPacketDataList = segmentPacketDataList;
	}

	/** For a request: its response, once put together. */
	public NetPacketData getHttpResponseNetPacketData() {
		return httpResponseNetPacketData;
	}

	public void setHttpResponseNetPacketData(NetPacketData httpResponseNetPacketData) {
		this.httpResponseNetPacketData = httpResponseNetPacketData;
	}
}
