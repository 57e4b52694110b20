// Stand-in for the host platform: a time-of-day field (seconds).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {}
