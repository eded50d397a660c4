/*
 * Scans the ORM filters of an account query for one whose text matches the combined
 * control-strategy and use-organization subquery condition. When one matches, it keeps the
 * organization id from that subquery and a copy of the filter list without that filter. Callers
 * must call check() before the getters. Until a match is found, isMatched stays false and both
 * getters return null.
 */
package kd.bos.ext.fi.bd.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

/**
 * 账户基础资料的orm查询条件优化，从qFilters中解析出使用组织id
 */

public class AccountQueryOptimizer {

    private List<QFilter> qFilters;
    private boolean isMatched=false;
    private List<QFilter> otherQFilters ;
    private String orgIdStr = null;
    public AccountQueryOptimizer(List<QFilter> qFilters){
        this.qFilters = qFilters;
    }
    // 正则匹配 ctrlstrategy 与使用范围的组合条件，分组1为使用组织id
    private static Pattern pattern = Pattern.compile("\\s*\\(ctrlstrategy\\s*=\\s*'5'\\s*AND\\s*status\\s*=\\s*'C'\\s*OR\\s*id\\s*in\\s*\\(\\s*\\(\\s*select\\s*fdataid\\s*from\\s*T_BD_Account_U\\s*where\\s*fuseorgid\\s*=\\s*(\\d*)\\s*\\)\\s*\\)\\s*\\)");
    /**
     * Null or empty input leaves every field unchanged. When several filters match, only the first
     * one in list order is taken.
     */
    public void check(){
        if(qFilters ==null || qFilters.isEmpty() )return;
        Optional<QFilter> patternFilter = qFilters.stream()
                .filter(filter -> Objects.nonNull(filter) && pattern.matcher(filter.toString()).find())
                .findFirst();
        if(patternFilter.isPresent()){
            // 匹配上才想法子优化，没有匹配上的，走普通sql
            Matcher matcher = pattern.matcher(patternFilter.get().toString());
            // The matcher used inside the stream is not kept, so the pattern has to be matched
            // again here before group(1) can be read.
            matcher.find();
            orgIdStr = matcher.group(1);
            otherQFilters = new ArrayList(qFilters.size());
            otherQFilters.addAll(qFilters);
            // 移除已经处理过的特殊qfilter
            otherQFilters.remove(patternFilter.get());
            isMatched = true;
        }
    }

    public boolean isMatched(){
        return this.isMatched;
    }

    public List<QFilter> getOtherQFilters(){
        return this.otherQFilters;
    }

    public String getOrgIdStr() {
        return orgIdStr;
    }
}
