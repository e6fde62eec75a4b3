package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.AppOffering;

import java.util.List;

/** The report's closing block: when problems were found, how many, and (outside the enterprise offering) the offer to get help fixing them. */
public class PremiumFeatureHTMLBuilder {
    private String content = "";

    public void process(List<GCProblemType> gcProblems, GCAnalysisResult result) {
        if (gcProblems == null || gcProblems.isEmpty() || result == null) {
            return;
        }
        content = "<b>" + gcProblems.size() + "</b> problem(s) detected in this GC log."
                + (AppOffering.isEnterprise() ? "" : " " + BusinessOppurtunity.RECOMMEND_ENTERPRISE + ".");
    }

    public String getContent() {
        return content;
    }
}
