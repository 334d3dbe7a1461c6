/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl.model;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.Style;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.StructuredTypeChild;
import fiber.core.api.type.Type;
import fiber.core.api.view.View;
import fiber.core.impl.AbstractAnnotationValidator;
import fiber.core.impl.type.BaseTypeImpl;
import fiber.core.impl.type.CollectionTypeImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A model: its entities and views in file order, services, styles and the validators resolve runs. */
public class ModelImpl extends AnnotatedImpl implements Model
{
    private String name;
    private final List<StructuredType> types = new ArrayList<StructuredType>();
    private final List<Service> services = new ArrayList<Service>();
    private final Map<String, Style> styles = new LinkedHashMap<String, Style>();
    private final Map<String, AbstractAnnotationValidator> validators =
        new LinkedHashMap<String, AbstractAnnotationValidator>();

    public ModelImpl(Location location)
    {
        this.name = location.getName();
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Collection<StructuredType> getStructuredTypes()
    {
        return new ArrayList<StructuredType>(types);
    }

    public Collection<Entity> getEntities()
    {
        List<Entity> entities = new ArrayList<Entity>();
        for (StructuredType type : types)
            if (type.isEntity())
                entities.add((Entity) type);
        return entities;
    }

    public StructuredType getStructuredType(String typeName)
    {
        for (StructuredType type : types)
            if (type.getName().equals(typeName))
                return type;
        return null;
    }

    public Entity getEntity(String entityName)
    {
        StructuredType type = getStructuredType(entityName);
        return type != null && type.isEntity() ? (Entity) type : null;
    }

    /** Adds the type; a type made on its own (DefinitionFactory) becomes part of this model. */
    public void addStructuredType(StructuredType type)
    {
        if (type instanceof StructuredTypeImpl && ((StructuredTypeImpl) type).getModel() == null)
            ((StructuredTypeImpl) type).setModel(this);
        types.add(type);
    }

    public void removeStructuredType(String typeName)
    {
        types.remove(getStructuredType(typeName));
    }

    public Collection<Service> getServices()
    {
        return new ArrayList<Service>(services);
    }

    public Service getService(String serviceName)
    {
        for (Service service : services)
            if (service.getName().equals(serviceName))
                return service;
        return null;
    }

    public void addService(Service service)
    {
        services.add(service);
    }

    public Collection<Style> getStyles()
    {
        return new ArrayList<Style>(styles.values());
    }

    public Style getStyle(String styleName)
    {
        return styles.get(styleName);
    }

    public void addStyle(Style style)
    {
        styles.put(style.getName(), style);
    }

    public void registerAnnotationValidator(AbstractAnnotationValidator validator)
    {
        validators.put(validator.getId(), validator);
    }

    public AbstractAnnotationValidator getAnnotationValidator(String id)
    {
        return validators.get(id);
    }

    /** The type written as in the model file: a base type, an entity or view of this model, or T[]; null if none. */
    public Type lookupType(String expression)
    {
        if (expression == null)
            return null;
        String text = expression.trim();
        if (text.endsWith("[]"))
        {
            Type element = lookupType(text.substring(0, text.length() - 2));
            return element == null ? null : new CollectionTypeImpl(element);
        }
        Type base = BaseTypeImpl.get(text);
        return base != null ? base : getStructuredType(text);
    }

    public boolean resolve(BuildContext context)
    {
        int errors = context.getErrorCount();
        for (StructuredType type : types)
            if (type instanceof StructuredTypeImpl)
                ((StructuredTypeImpl) type).bind(context);
        for (Service service : services)
            if (service instanceof ServiceImpl)
                ((ServiceImpl) service).bind(context);
        if (context.getErrorCount() > errors)
            return false;
        boolean ok = true;
        for (AbstractAnnotationValidator validator : validators.values())
            ok &= validate(validator, context);
        return ok && context.getErrorCount() == errors;
    }

    private boolean validate(AbstractAnnotationValidator validator, BuildContext context)
    {
        validator.setBuildContext(context);
        boolean ok = validator.preProcess();
        ok &= validator.visitModel(this);
        for (Entity entity : getEntities())
        {
            ok &= validator.visitEntity(entity);
            for (StructuredTypeChild child : ((StructuredTypeImpl) entity).getAllChildren())
            {
                if (child instanceof IdProperty)
                    ok &= validator.visitIdProperty((IdProperty) child);
                else if (child instanceof VersionProperty)
                    ok &= validator.visitVersionProperty((VersionProperty) child);
                else if (child instanceof DataProperty)
                    ok &= validator.visitDataProperty((DataProperty) child);
                else if (child instanceof CriteriaFilter)
                    ok &= validator.visitCriteriaFilter((CriteriaFilter) child);
                else if (child instanceof Constraint)
                    ok &= validator.visitConstraint((Constraint) child);
                else if (child instanceof Method)
                    ok &= validator.visitMethod((Method) child);
            }
        }
        for (StructuredType type : types)
            if (type.isView())
                ok &= validator.visitView((View) type);
        for (Service service : services)
        {
            ok &= validator.visitService(service);
            for (Function function : service.getFunctions())
                ok &= validator.visitFunction(function);
        }
        for (Style style : styles.values())
            ok &= validator.visitStyle(style);
        ok &= validator.postProcess();
        return ok;
    }
}
