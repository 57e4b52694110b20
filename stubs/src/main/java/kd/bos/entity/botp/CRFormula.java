// Stand-in for the host platform: the base of rule formulas (CRCondition is one).
package kd.bos.entity.botp;

public class CRFormula {
}
