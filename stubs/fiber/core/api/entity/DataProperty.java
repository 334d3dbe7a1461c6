/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.api.entity;

import fiber.core.api.term.Term;

/** A stored property of an entity. */
public interface DataProperty extends Property
{
    enum AssociationCardinality
    {
        ONE_TO_ONE("one-to-one"),
        MANY_TO_ONE("many-to-one"),
        ONE_TO_MANY("one-to-many"),
        MANY_TO_MANY("many-to-many");

        private final String text;

        AssociationCardinality(String text)
        {
            this.text = text;
        }

        public String toString()
        {
            return text;
        }

        /** The cardinality written as in toString, or null. */
        public static AssociationCardinality fromString(String text)
        {
            for (AssociationCardinality c : values())
                if (c.text.equals(text))
                    return c;
            return null;
        }
    }

    /** Null when the type is no entity. */
    AssociationCardinality getAssociationCardinality();
    /** The owning property on the other entity, or null. */
    DataProperty getMappedByProperty();
    boolean hasDefaultValue();
    Term getDefaultValueTerm();
    boolean hasGuard();
    /** 0 when not set. */
    int getLength();
    boolean isOptional();
    boolean isUnique();
    boolean isGenerated();
    boolean isVersion();
}
