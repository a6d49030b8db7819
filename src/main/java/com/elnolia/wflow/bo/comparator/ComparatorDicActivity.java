/*
 * Orders activities by listNo as text, breaking ties by the number after the last underscore in
 * id; with listNo "1" on both, ids "a_3" and "a_12" give 3 - 12 = -9, so "a_3" comes first.
 */
package com.elnolia.wflow.bo.comparator;

import com.elnolia.wflow.bo.DicActivity;

import java.util.Comparator;

/**
 * 内置比较器使用方法：
 * HashMap<String, DicActivity> activityMap = new HashMap<String, DicActivity>();
 * List<DicActivity> dicActivityList = new ArrayList<DicActivity>(activityMap.values());
 * Collections.sort(dicActivityList, new ComparatorDicActivity());
 */
public class ComparatorDicActivity implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        DicActivity d1 = (DicActivity) o1;
        DicActivity d2 = (DicActivity) o2;
        int flag = d1.getListNo().compareTo(d2.getListNo());
        if (flag == 0) {
            // An id whose last underscore-separated part is not an integer throws
            // NumberFormatException.
            String s1 = d1.getId().split("_")[d1.getId().split("_").length - 1];
            String s2 = d2.getId().split("_")[d2.getId().split("_").length - 1];
            return Integer.valueOf(s1) - Integer.valueOf(s2);
        }
        return flag;
    }

}
