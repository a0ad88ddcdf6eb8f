package com.cyvenor.imagelib.retry;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RetryConfig {

    /**
     * 请求重试是否开启，0-关闭， 1-开启.
     */
    public int picretryonoff ;
    /**
     * Values are in seconds. The interceptor multiplies them by 1000 and falls back to 3000 ms
     * when a value is zero or negative.
     */
    public int picmainHostTimeout = 3;
    public int picbackupHostTimeout = 3;
    public int picretryInterval = 1;
    public List<Entry> retryHosts = new ArrayList<>();

    /**
     * Converts seconds to milliseconds; for example, the default of 1 gives 1000.
     */
    public long getRetryIntervalTime(){
        return picretryInterval * 1000;
    }

    /**
     * Equals the total number of backups gathered from all matching entries, or 0 when retry is
     * disabled.
     */
    public int getMaxRetryCount(String originHost){
        if (isRetryHostEnable()){
            List<String> backupHosts = getRetryBackupHosts(originHost);
            if (backupHosts != null){
                return backupHosts.size();
            }
        }
        return 0;
    }

    /**
     * A switch value other than exactly 1, or a null or empty entry list, disables every lookup
     * below.
     */
    public boolean isRetryHostEnable(){
        return picretryonoff == 1
                && retryHosts != null
                && !retryHosts.isEmpty();
    }


    @Nullable
    public List<String> getRetryBackupHosts(@Nullable String originhost){
        List<String> backupList = new ArrayList<>();
        if (!TextUtils.isEmpty(originhost)){
            if (isRetryHostEnable()){
                Iterator<Entry> iterator = retryHosts.iterator();
                if (iterator != null){
                    Entry entry;
                    String host, master;
                    while (iterator.hasNext()){
                        entry = iterator.next();
                        if (entry != null){
                            host = entry.host;
                            master = entry.master;
                            //如果是主域名，则也拿备份域名
                            if (originhost.equals(host) || originhost.equals(master)){
                                backupList.addAll(entry.backup);
                            }
                        }
                    }
                }
            }
        }

        return backupList;
    }

    @Nullable
    public String getMasterHost(@Nullable String originhost){
        String masterhost = null;
        if (!TextUtils.isEmpty(originhost)){
            if (isRetryHostEnable()){
                Iterator<Entry> iterator = retryHosts.iterator();
                if (iterator != null){
                    Entry entry;
                    String host, master;
                    while (iterator.hasNext()){
                        entry = iterator.next();
                        if (entry != null){
                            host = entry.host;
                            master = entry.master;
                            if (originhost.equals(host)){
                                masterhost = master;
                                return masterhost;
                            }
                            //本身就是主域名，不需要替换
                            else if (originhost.equals(master)){
                                masterhost = null;
                                return masterhost;
                            }
                        }
                    }
                }
            }
        }

        return masterhost;
    }


    /**
     * One failover group. Both host and master are compared against the origin, and backup lists
     * the hosts to try, in order, after a failure.
     */
    public static class Entry {
        public String host;
        public String master;
        public List<String> backup = new ArrayList<>();
    }

}
