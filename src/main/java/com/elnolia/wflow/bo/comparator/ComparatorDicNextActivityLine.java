/*
 * Orders connecting lines by triggerListNo, then listNo, both compared as text, and last by the
 * number after the last underscore in id. With both order values equal, "line_7" against "line_10"
 * yields 7 - 10 = -3, so "line_7" comes first.
 */
package com.elnolia.wflow.bo.comparator;

import com.elnolia.wflow.bo.DicNextActivityLine;

import java.util.Comparator;

/**
 * 内置比较器使用方法：
 * HashMap<String, DicNextActivityLine> nextActivityLineMap = new HashMap<String, DicNextActivityLine>();
 * List<DicNextActivityLine> dicActivityLineList = new ArrayList<DicNextActivityLine>(nextActivityLineMap.values());
 * Collections.sort(dicActivityLineList, new ComparatorDicNextActivityLine());
 */
public class ComparatorDicNextActivityLine implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        DicNextActivityLine d1 = (DicNextActivityLine) o1;
        DicNextActivityLine d2 = (DicNextActivityLine) o2;
        //首先对触发层级和执行层级进行比较
        int flag = d1.getTriggerListNo().compareTo(d2.getTriggerListNo());
        if (flag == 0) {
            // getListNo turns null into "0", so this level never sees null; text order puts "10"
            // before "9".
            flag = d1.getListNo().compareTo(d2.getListNo());
            if (flag == 0) {
                String s1 = d1.getId().split("_")[d1.getId().split("_").length - 1];
                String s2 = d2.getId().split("_")[d2.getId().split("_").length - 1];
                return Integer.valueOf(s1) - Integer.valueOf(s2);
            }
        }
        return flag;
    }

}
