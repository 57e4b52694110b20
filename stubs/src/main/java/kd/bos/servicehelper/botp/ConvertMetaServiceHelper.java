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
}
