// Stand-in for the platform's kd.bos.algo.JoinType: how DataSet.join keeps left rows without a match.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
