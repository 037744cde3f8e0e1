/*
 * Immutable value of seven per-page link counts, each set once by the constructor. Only four
 * counts have getters, but equals, hashCode and toString all use every count, so two profiles are
 * equal exactly when all seven counts match. Its hash chains the counts in declaration order, as
 * does its text form.
 */
package app.synotra;

import util.HashMixer;

import text.ToStringHelper;

/**
 * Aggregated link statistics for a page.
 */
public final class LinkProfile {

    public final int internalCount;
    public final int externalCount;
    public final int hashCount;
    public final int mailtoCount;
    public final int telCount;
    public final int emptyTextCount;
    public final int nofollowCount;

    /**
     * No range checks are made: counts are stored exactly as given, so negative values are kept.
     */
    public LinkProfile(int internalCount, int externalCount, int hashCount, int mailtoCount,
                       int telCount, int emptyTextCount, int nofollowCount) {
        this.internalCount = internalCount;
        this.externalCount = externalCount;
        this.hashCount = hashCount;
        this.mailtoCount = mailtoCount;
        this.telCount = telCount;
        this.emptyTextCount = emptyTextCount;
        this.nofollowCount = nofollowCount;
    }

    public int getHashCount() {
        return hashCount;
    }

    public int getMailtoCount() {
        return mailtoCount;
    }

    public int getNofollowCount() {
        return nofollowCount;
    }

    public int getTelCount() {
        return telCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The instanceof test also rejects null, so equals(null) returns false instead of
        // throwing.
        if (!(other instanceof LinkProfile)) return false;
        LinkProfile that = (LinkProfile) other;
        // The comparison follows declaration order and short-circuits to false at the first count
        // that differs.
        return this.internalCount == that.internalCount
                && this.externalCount == that.externalCount
                && this.hashCount == that.hashCount
                && this.mailtoCount == that.mailtoCount
                && this.telCount == that.telCount
                && this.emptyTextCount == that.emptyTextCount
                && this.nofollowCount == that.nofollowCount;
    }

    /**
     * Consistent with equals.
     */
    @Override
    public int hashCode() {
        // Integer.hashCode returns its argument, so an internalCount of 3 seeds h with 93 before
        // the next five counts are folded in through HashMixer.combine with factor 31.
        int h = Integer.hashCode(internalCount) * 31;
        h = HashMixer.combine(externalCount, h, 31);
        h = HashMixer.combine(hashCount, h, 31);
        h = HashMixer.combine(mailtoCount, h, 31);
        h = HashMixer.combine(telCount, h, 31);
        h = HashMixer.combine(emptyTextCount, h, 31);
        // nofollowCount is added to the running hash directly instead of going through
        // HashMixer.combine.
        return Integer.hashCode(nofollowCount) + h;
    }

    @Override
    public String toString() {
        // Lists fields in declaration order; the final count and closing parenthesis go through
        // ToStringHelper.finish.
        return ToStringHelper.finish(new StringBuilder("LinkProfile(internalCount=").append(internalCount)
                .append(", externalCount=").append(externalCount)
                .append(", hashCount=").append(hashCount)
                .append(", mailtoCount=").append(mailtoCount)
                .append(", telCount=").append(telCount)
                .append(", emptyTextCount=").append(emptyTextCount)
                .append(", nofollowCount="), nofollowCount, ")");
    }

}
