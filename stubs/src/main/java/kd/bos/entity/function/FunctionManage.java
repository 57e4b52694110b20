// Stand-in for the host platform: the function library of expressions (the stand-in evaluator, standin.Expr, has its
// functions built in; this is the handle the app passes along).
package kd.bos.entity.function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() { return INSTANCE; }
}
