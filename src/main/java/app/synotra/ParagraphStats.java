/*
 * Immutable pair of paragraph word counts, average and maximum, with value equality over both
 * fields and a readable toString.
 */
package app.synotra;

/**
 * Average and maximum paragraph word counts.
 */
public final class ParagraphStats {

    public final int avgWords;
    public final int maxWords;

    public ParagraphStats(int avgWords, int maxWords) {
        this.avgWords = avgWords;
        this.maxWords = maxWords;
    }

    public int getAvgWords() {
        return avgWords;
    }

    public int getMaxWords() {
        return maxWords;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ParagraphStats)) return false;
        ParagraphStats that = (ParagraphStats) other;
        return this.avgWords == that.avgWords && this.maxWords == that.maxWords;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so avgWords 12 and maxWords 40 hash to 12 *
        // 31 + 40 = 412.
        return Integer.hashCode(avgWords) * 31 + Integer.hashCode(maxWords);
    }

    @Override
    public String toString() {
        return "ParagraphStats(avgWords=" + avgWords + ", maxWords=" + maxWords + ")";
    }
}
