/*
 * Two stateless helpers for flow diagrams. getImageStr reads a whole file into memory and returns
 * it Base64-encoded, wrapping a read failure in UncheckedIOException. convertToPng renders SVG
 * text to PNG with Batik's PNGTranscoder.
 */
package com.elnolia.wflow.svggraph;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;

/**
 * 流程图：图标文件的Base64文本，SVG转PNG（Batik）
 */
public class SvgGraphImageUtils {

	/** 文件内容的Base64文本；文件读不到时抛出异常，消息中带路径 */
	public static String getImageStr(String imageFilePath) {
		try {
			// readAllBytes loads the whole file at once, so the icon must fit in memory.
			return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(imageFilePath)));
		} catch (IOException e) {
			throw new UncheckedIOException("读取图标失败：" + imageFilePath, e);
		}
	}

	/** SVG文本画成PNG写入out，out不关闭 */
	public static void convertToPng(String svgXml, OutputStream out) throws Exception {
		new PNGTranscoder().transcode(new TranscoderInput(new StringReader(svgXml)), new TranscoderOutput(out));
		// Flushed so buffered PNG bytes reach the caller's stream even though the stream is left
		// open.
		out.flush();
	}
}
