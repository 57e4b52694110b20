/*
 * Two entry keys, for source matching and target assignment in BOTP conversions.
 */
package kd.mpscmm.msbd.constants;

public class SCMCBotpApiConst {
    /**
     * 源单匹配的分录，同样用于BOTP多分录下推时的分录唯一标识
     */
    public final static String MATCH_SRC = "matchsrc";
    /**
     * 目标单赋值的分录
     */
    public final static String TAR_BILL_ASSIGN = "tarbillassign";
}
