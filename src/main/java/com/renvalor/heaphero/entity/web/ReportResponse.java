/*
 * Holder every report section of one engine writes into; each section object is created up front,
 * so callers can set its fields without null checks, except memLeakSuspects, summariesMap,
 * problems and processor, which start null and stay null unless assigned.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.parser.PowerBroker;

import java.util.List;
import java.util.Map;

/**
 * The sections of a heap report as one engine built them (HTML fragments and figures).
 */
public class ReportResponse {
    public HeapStatsResponse heapStatsResponse = new HeapStatsResponse();
    public LargeClassesResponse largeClassesResponse = new LargeClassesResponse();
    public LargeObjectsResponse largeObjectsResponse = new LargeObjectsResponse();
    /** Set only by the Eclipse MAT engine. */
    public LargeObjectsResponse memLeakSuspects;
    public ObjectHeadersResponse objectHeaders = new ObjectHeadersResponse();
    /**
     * Seven sections share the SectionResponse type but each gets its own instance, so filling one
     * never changes another.
     */
    public SectionResponse dStrings = new SectionResponse();
    public SectionResponse dObjects = new SectionResponse();
    public SectionResponse dPrimitiveArrays = new SectionResponse();
    public SectionResponse iCollections = new SectionResponse();
    public SectionResponse iObjectArrays = new SectionResponse();
    public SectionResponse iPrimitiveArrays = new SectionResponse();
    public SectionResponse boxedNumbers = new SectionResponse();
    public FinalizationResponse finalizationResponse = new FinalizationResponse();
    public EverythingElseResponse ee = new EverythingElseResponse();
    /**
     * Reference chains grouped by problem type; each ProblemType's getRecommendationLocation names
     * the advice page to show beside its chains.
     */
    public Map<ProblemType, List<ReferenceChain>> summariesMap;
    public String problems;
    public PowerBroker.Type processor;
}
