// Stand-in for the platform's kd.bos.algo.Algo: the entry point that builds DataSets from appended rows.
package kd.bos.algo;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return "Algo " + algoKey;
    }
}
