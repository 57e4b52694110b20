/*
 * Shared string and char constants for building condition expressions, splitting and joining text,
 * composing prefixed keys and formatting decimals.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

/**
 *
 * 公共常量类 该类通常包含与某些常量字段关联的常量字段，如 表信息、字段信息、用于重复判断的预留方案字段等
 *
 */
public class PriceConst {

	public static final String ZERO = "0";

	// 测试表达式
	public static final String EXP_EQ = "1=1";
	/**
	 * One expression that is always true and one that is always false.
	 */
	public static final String EXP_NE = "1!=1";
	// 空字符
	public static final String IS_NULL = "is null";
	public static final String IS_NOT_NULL = "is not null";
	// 分割符号
	public static final String SPLIT_NUMBER = ",";
	public static final char SPLIT_NUMBER_CHAR = ',';
	/**
	 * Full-width comma, the form typed with Chinese input, kept alongside the ASCII comma above.
	 */
	public static final String SPLIT_NUMBER_SBC = "，";
	// 本地分割
	public static final String SPLIT_DONT = "\\.";
	/**
	 * SPLIT_DONT is the regex-escaped dot for String.split, where a bare "." would match every
	 * character; this char is the plain dot.
	 */
	public static final char DONT = '.';
	public static final String SPLIT = "__";
	public static final String RESULT_SPLIT = "$$";
	/**
	 * Escaped regex form of RESULT_SPLIT, needed because $ is a regex anchor.
	 */
	public static final String REGEX_SPLIT = "\\$\\$";
	// 条件计算固定编码前缀
	public static final String LEFT = new StringBuffer("LEFT").append(SPLIT).toString();
	/**
	 * Built by appending SPLIT, so the prefix is "RIGHT__", just as LEFT is "LEFT__".
	 */
	public static final String RIGHT = new StringBuffer("RIGHT").append(SPLIT).toString();
	// 结果取值
	public static final String RESULT = new StringBuffer("RESULT").append(SPLIT).toString();
	// 日志取值
	public static final String LOG = new StringBuffer("LOG").append(SPLIT).toString();
	// 冒号
	public static final String COLON = ":";
	public static final char COLON_CHAR = ':';
	public static final char COLON_SBC_CHAR = '：';
	// 斜杠
	public static final String SLANTING = "/";
	// 左括号
	public static final String LEFT_BRACKET = "(";
	// 右括号
	public static final String RIGHT_BRACKET = ")";
	// 空格
	public static final String SPACE = " ";
	// 空字符串
	public static final String EMPTY_STRING = "";
	// 小数点
	public static final String DECIMAL_FORMAT = "0.0000000000";
	public static final String DECIMAL_DEFAULT_FORMAT = "0.0000";
	// 减号
	public static final String MINUS_FLAG = "-";
	
	public static final String HEAD_POSITION = "headposition";

}
