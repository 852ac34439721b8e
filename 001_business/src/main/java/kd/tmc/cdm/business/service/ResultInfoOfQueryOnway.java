/*
 * Holds query results split into history locks and new-business locks, as two lists that start
 * empty and are filled through their getters.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 在途查询结果：按票据是否有在途业务分开的锁定信息
 */
public class ResultInfoOfQueryOnway {

    /**
     * 在途（历史锁定、无占用日志）的锁定信息
     */
    private List<DraftLockInfo> historyList = new ArrayList<>(8);

    /**
     * 新业务（按占用日志处理）的锁定信息
     */
    private List<DraftLockInfo> newList = new ArrayList<>(8);

    public List<DraftLockInfo> getHistoryList() {
        return historyList;
    }

    public List<DraftLockInfo> getNewList() {
        return newList;
    }
}
