// Stand-in for the CorePage library (cn.edu.zafu.corepage): a small working replacement written from this app's calls.
package cn.edu.zafu.corepage.core;

/** Transition used when a page opens. */
public enum CoreAnim {
    none
}
