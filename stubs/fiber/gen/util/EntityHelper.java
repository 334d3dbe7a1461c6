/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.util;

import fiber.core.api.Model;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.term.Term;
import fiber.core.api.term.ref.PropertyReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.api.view.Source;
import fiber.core.api.view.SourceIdProperty;
import fiber.core.api.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Views over an entity and the primitive ids of a type. */
public class EntityHelper
{
    /** The views of the model that have a source whose leaf type is the entity. */
    public static Collection<View> getDependentViews(Model model, Entity entity)
    {
        List<View> views = new ArrayList<View>();
        for (StructuredType type : model.getStructuredTypes())
        {
            if (!type.isView())
                continue;
            for (Source source : ((View) type).getSources())
            {
                Type sourceType = source.getType();
                if (sourceType != null && entity.getName().equals(sourceType.getLeafType().getName()))
                {
                    views.add((View) type);
                    break;
                }
            }
        }
        return views;
    }

    /**
     * The primitive ids of the type keyed by name, in file order. An id whose type is a persistent
     * entity is flattened into "property_targetId" for each primitive id of the target,
     * recursively. With own false only the flattened ones. For a view, its id properties (own).
     */
    public static Map<String, PrimitiveIdInfoBean> getPrimitiveIdentityPropertiesClosure(StructuredType type,
                                                                                          Model model,
                                                                                          boolean own)
    {
        Map<String, PrimitiveIdInfoBean> closure = new LinkedHashMap<String, PrimitiveIdInfoBean>();
        if (type.isView())
        {
            if (own)
            {
                for (SourceIdProperty id : ((View) type).getIdProperties())
                    closure.put(id.getName(), new PrimitiveIdInfoBean(id, getNamedIdProperty(id.getSourceTerm())));
            }
        }
        else if (type.isEntity())
        {
            addEntityIds((Entity) type, "", own, closure, new HashSet<String>());
        }
        return closure;
    }

    private static void addEntityIds(Entity entity, String prefix, boolean own,
                                     Map<String, PrimitiveIdInfoBean> closure, Set<String> visiting)
    {
        if (!visiting.add(entity.getName()))
            return; // an id cycle has no primitive end
        for (IdProperty id : entity.getIdProperties())
        {
            Type leaf = id.getType().getLeafType();
            if (leaf.isPersistentEntity())
                addEntityIds((Entity) leaf, prefix + id.getName() + "_", true, closure, visiting);
            else if (own)
                closure.put(prefix + id.getName(), new PrimitiveIdInfoBean(id, id));
        }
        visiting.remove(entity.getName());
    }

    /** The entity id property that a view id's value names (e.id), or null. */
    private static IdProperty getNamedIdProperty(Term term)
    {
        if (term instanceof Reference)
        {
            Reference resolved = ((Reference) term).getResolved();
            if (resolved instanceof PropertyReference
                && ((PropertyReference) resolved).getProperty() instanceof IdProperty)
                return (IdProperty) ((PropertyReference) resolved).getProperty();
        }
        return null;
    }
}
