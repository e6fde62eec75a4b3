/*
 * Heap-size section of the response: one GenSize each for the young, old, perm and metaspace
 * areas, plus a total. Each is set on its own, and an area never set stays null, so either permGen
 * or metaSpace can be absent.
 */
package com.renvalor.diamondgc.api.pojo;

public class JVMHeapSize {
    private GenSize youngGen;
    private GenSize oldGen;
    private GenSize permGen;
    private GenSize metaSpace;
    private GenSize total;

    public GenSize getYoungGen() { return youngGen; }
    public void setYoungGen(GenSize youngGen) { this.youngGen = youngGen; }
    public GenSize getOldGen() { return oldGen; }
    public void setOldGen(GenSize oldGen) { this.oldGen = oldGen; }
    public GenSize getPermGen() { return permGen; }
    public void setPermGen(GenSize permGen) { this.permGen = permGen; }
    public GenSize getMetaSpace() { return metaSpace; }
    public void setMetaSpace(GenSize metaSpace) { this.metaSpace = metaSpace; }
    public GenSize getTotal() { return total; }
    public void setTotal(GenSize total) { this.total = total; }

}
