package kd.mpscmm.msbd.utils.pdf;

/**
 * <pre>
 * 标   题: 生成接口配置pdf
 * </pre>
 */
public class ExportPdfForMetaSchemaAPI {

	/**
	 * 批量生成PDF
	 *
	 * @param ids 接口id集合
	 * @return 构建结果
	 * @throws Exception 异常
	 */
	public static String batchGeneratePdf(Object[] ids) throws Exception {
		// The batch builder takes the ids at build time, not in its constructor.
		ApiCfgPdfBuilder pdfBuilder = new ApiCfgPdfBuilder();
		return pdfBuilder.batchBuild(ids);
	}

	/**
	 * 生成单个PDF
	 *
	 * @param fid 接口id
	 * @return 构建结果
	 * @throws Exception 异常
	 */
	public static String generateSinglePdf(Long fid) throws Exception {
		// In the single-PDF path the id is passed to the constructor instead.
		ApiCfgPdfBuilder pdfBuilder = new ApiCfgPdfBuilder(fid);
		return pdfBuilder.buildSingle();
	}
}
