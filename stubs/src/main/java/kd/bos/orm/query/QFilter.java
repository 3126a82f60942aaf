// Stand-in for the platform: a filter of "=" and "in" terms joined by "and"; values compare as text.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private record Term(String field, String op, Object value) {
    }

    private final List<Term> terms = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    public QFilter and(String field, String op, Object value) {
        terms.add(new Term(field, op, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        return terms.stream().allMatch(term -> {
            String actual = String.valueOf(row.get(term.field));
            if ("in".equals(term.op)) {
                return ((Collection<?>) term.value).stream().anyMatch(value -> String.valueOf(value).equals(actual));
            }
            // Any operator other than "in" falls through to this text equality, whereas the
            // platform's QFilter also applies operators such as ">" and "like".
            return String.valueOf(term.value).equals(actual);
        });
    }
}
