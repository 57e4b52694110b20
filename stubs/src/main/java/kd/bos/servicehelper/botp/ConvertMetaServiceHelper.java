// Stand-in for the host platform: conversion metadata; the paths are the registered convert.<src>.<tgt> keys.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.ConvertPath;
import standin.Registry;

public class ConvertMetaServiceHelper {
    public static List<ConvertPath> loadAllConvertPaths() {
        List<ConvertPath> paths = new ArrayList<>();
        for (String key : Registry.keys()) {
            if (key.startsWith("convert.")) {
                String[] parts = key.substring("convert.".length()).split("\\.", 2);
                if (parts.length == 2) {
                    paths.add(new ConvertPath(parts[0], parts[1]));
                }
            }
        }
        return paths;
    }

    /** The rule kept as the botp_crlist object with this pk (see ConvertRuleElement), or null. */
    public static kd.bos.entity.botp.ConvertRuleElement loadRule(String ruleId) {
        kd.bos.dataentity.entity.DynamicObject rule = ruleId == null ? null : standin.Store.reference("botp_crlist",
                ruleId.matches("-?\\d+") ? (Object) Long.valueOf(ruleId) : ruleId);
        return rule == null ? null : new kd.bos.entity.botp.ConvertRuleElement(rule);
    }

    /** The first botp_crlist rule from source to target, or null. */
    public static kd.bos.entity.botp.ConvertRuleElement findRule(String source, String target) {
        for (kd.bos.dataentity.entity.DynamicObject rule : standin.Store.load("botp_crlist", null, "id")) {
            kd.bos.entity.botp.ConvertRuleElement element = new kd.bos.entity.botp.ConvertRuleElement(rule);
            if (java.util.Objects.equals(source, element.getSourceEntityNumber())
                    && java.util.Objects.equals(target, element.getTargetEntityNumber())) {
                return element;
            }
        }
        return null;
    }
}
