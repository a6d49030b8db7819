/*
 * Calls one SOAP 1.1 operation over HTTP POST and returns the text of the reply's return element.
 * invoke builds the envelope as a string, naming the arguments arg0, arg1 and so on, and posts it.
 * It reads the whole reply, parses it namespace-aware and turns any faultstring into an exception.
 * firstElement then walks from the Body to its first element child, the response wrapper, and from
 * there to that wrapper's first element child, the return value. escape replaces &, < and > in
 * argument text before it goes into the body.
 */
package com.elnolia.platform.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Web服务调用（SOAP 1.1，HTTP POST）：参数依次为 arg0, arg1, ...，返回应答中返回元素的文本
 */
public class WebServiceClient {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	public static Object invoke(String url, String operation, Object[] args) throws Exception {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"")
				.append(SOAP_NS).append("\"><soapenv:Body><").append(operation).append('>');
		// A null args array sends the operation element with no children, and a null entry is sent
		// as an empty argN element.
		for (int i = 0; args != null && i < args.length; i++) {
			body.append("<arg").append(i).append('>').append(escape(args[i] == null ? "" : args[i].toString()))
					.append("</arg").append(i).append('>');
		}
		body.append("</").append(operation).append("></soapenv:Body></soapenv:Envelope>");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		conn.setRequestProperty("SOAPAction", "\"" + operation + "\"");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = conn.getResponseCode();
		byte[] reply;
		// From status 400 up the error stream is read instead, so a fault body sent with status
		// 500 still reaches the faultstring check; a null stream leaves the reply empty.
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			reply = buf.toByteArray();
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(reply));
		// The match is by tag name over the whole document, and the first fault's text becomes the
		// exception message, prefixed with the operation name.
		NodeList fault = doc.getElementsByTagName("faultstring");
		if (fault.getLength() > 0) {
			throw new Exception(operation + ": " + fault.item(0).getTextContent());
		}
		// A Body with no element children, or a wrapper with none, gives null rather than an
		// exception.
		Element response = firstElement(doc.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
		Element ret = response == null ? null : firstElement(response);
		return ret == null ? null : ret.getTextContent();
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
