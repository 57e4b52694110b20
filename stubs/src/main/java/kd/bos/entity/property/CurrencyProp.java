// Stand-in for the host platform: a reference field (CurrencyProp).
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
