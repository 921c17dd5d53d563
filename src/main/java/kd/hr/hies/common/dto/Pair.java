/*
 * An immutable pair of two values; the off-heap cache returns one as the handle (position, length)
 * of a stored entry.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 2316305453137285917L;

    private final A first;

    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
