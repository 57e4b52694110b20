/*
 * Sends a file written to local disk to the browser and then removes it. download reads the file
 * into the platform temp-file cache for 30 minutes and turns the cache URL into a one-time
 * attachment URL with genCustomAttachUrl. It then opens that URL in the form view and, only after
 * that succeeds, deletes the local file with delete.
 */
package kd.mpscmm.msbd.utils.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * <pre>
 * 标   题: 本地导出文件并下载工具类
 * </pre>
 */
public class ExportAndDownloadUtil {

	/**
	 * 日志记录对象
	 */
	private static final Log logger = LogFactory.getLog(ExportAndDownloadUtil.class);

	/**
	 * 下载导出的文件（默认）
	 * @param view
	 * @param fp
	 * @param fileName
	 * @throws Exception
	 */
	public static void download(IFormView view, String fp, String fileName) throws Exception {
		download(view, fp, fileName, false);
	}

	/**
	 * 下载导出的文件
	 * @param view
	 * @param fp
	 * @param fileName
	 * @param isBindPriorityItem
	 * @throws Exception
	 */
	public static void download(IFormView view, String fp, String fileName, boolean isBindPriorityItem) throws Exception {
		// The flag is set only after openUrl succeeds, so when any earlier step fails the local
		// file is kept.
		boolean deleteFlag = false;
		FileInputStream in = null;
		try {
			in = new FileInputStream(fp);
			// 半小时后自动清除
			String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 30 * 60);
			// The cache URL is relative; genCustomAttachUrl prefixes it with the client's full
			// context path.
			String oneTimeUrl = genCustomAttachUrl(urls, isBindPriorityItem);
			view.openUrl(oneTimeUrl);
			deleteFlag = true;
		} catch (IOException ioe) {
			// The IOException is both formatted into the message and kept as the cause; other
			// exceptions propagate unchanged.
			throw new Exception(String.format(ResManager.loadKDString("\u4ece%1$s\u5730\u5740\u4e0b\u8f7d\u6587\u4ef6\u5931\u8d25\uff01", "ExportAndDownloadUtil_0", "bos-open-formplugin", new Object[0]), ioe), ioe);
		} finally {
			try {
				// The stream is closed before deleting the file; a failure to close is only
				// logged.
				if (in != null)
					in.close();
			} catch (IOException e) {
				logger.debug("export failed", e);
			}
			if (deleteFlag) {
				boolean result = delete(fp);
				if (result) {
					logger.debug(String.format(ResManager.loadKDString("\u6210\u529f\u5220\u9664\u7f13\u5b58\u6587\u4ef6%1$s,\u5f53\u524d\u65f6\u95f4\uff1a%2$s", "ExportAndDownloadUtil_1", "bos-open-formplugin", new Object[0]), fp, LocalDate.now()));
				} else {
					logger.debug(String.format(ResManager.loadKDString("\u672a\u80fd\u5220\u9664\u7f13\u5b58\u6587\u4ef6%1$s,\u5f53\u524d\u65f6\u95f4\uff1a%2$s", "ExportAndDownloadUtil_2", "bos-open-formplugin", new Object[0]), fp, LocalDate.now()));
				}
			}
		}
	}

	/**
	 * 删除本地文件
	 * @param fp
	 * @return
	 */
	public static synchronized boolean delete(String fp) {
		if (fp == null)
			return false;
		File file = new File(fp);
		boolean result = false;
		// listFiles returns null for anything that is not a directory, so only plain files (or
		// missing paths) get a delete attempt; a directory always yields false.
		if (file.listFiles() == null) {
			result = file.delete();
		}
		if (!result) {
			logger.debug("delete " + fp + "failed!");
		}
		return result;
	}

	/**
	 * 获取定制附件url
	 *
	 * @param url url
	 * @param isBindPriorityItem  是否绑定权限项
	 * @return
	 */
	public static String genCustomAttachUrl(String url, boolean isBindPriorityItem) {
		DisposableUrlParam param = new DisposableUrlParam();
		// The primary key is fixed at 0, and the path is the full client context path followed by
		// the cache URL.
		param.setPkId(0);
		param.setPath(RequestContext.get().getClientFullContextPath() + url);
		param.setEntityNum("openapi_apilist");

		// A permission item is attached only when the caller asks for one.
		if(isBindPriorityItem){
			param.setPermItem("47150e89000000ac");
		}
		return AttachmentServiceHelper.genCustomAttachUrl(param);
	}
}
