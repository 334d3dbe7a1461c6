/*
 * Generates an id class through Javassist: one member for each primitive identity property in the
 * entity's closure, followed by equals and hashCode over those same members.
 * addClassMembersAndFunctions walks the map returned by
 * EntityHelper.getPrimitiveIdentityPropertiesClosure and passes each entry to the inherited
 * addIdForPersistentEntity. Getters for data properties get a javax.persistence.Column annotation
 * when the property has a column name or a positive length. Because formatMemberVariable returns
 * the property name unchanged, the equals and hashCode sources can use each map key directly as a
 * field name.
 */
package fiber.data.assemblers;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.data.services.ModelGenerationException;
import fiber.gen.api.EntityGeneratorTask;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.PrimitiveIdInfoBean;

import flex.messaging.log.Log;

import java.util.Map;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

public class IdClassGenerator extends AnnotatedHibernateTypeGenerator
                              implements EntityGeneratorTask
{
    /**
     * Member names built through this method are the property names themselves, with no prefix.
     * addEquals and addHashCode below write the map keys straight into their generated source, and
     * that source compiles only because of this identity mapping.
     */
    protected String formatMemberVariable(final String propertyName)
    {
        return propertyName;
    }

    @Override
    protected void addClassMembersAndFunctions()
    {
        // The same call with the same true flag is repeated in addEquals and addHashCode, so all
        // three work over the same keys. The key, not the IdProperty's own name, is used as the
        // member name.
        final Map<String, PrimitiveIdInfoBean> primitiveIdPropsInfo =
            EntityHelper.getPrimitiveIdentityPropertiesClosure(entity,
                                                               model,
                                                               true);

        for (Map.Entry<String, PrimitiveIdInfoBean> infoBeanEntry :
             primitiveIdPropsInfo.entrySet())
        {
            final String idName = infoBeanEntry.getKey();
            final IdProperty idProperty =
                infoBeanEntry.getValue().getIdProperty();
            // Each map entry is passed on with its key as the member name; creating the member is
            // the inherited method's job.
            addIdForPersistentEntity(idProperty, idName, false);
        }
    }

    @Override
    protected CtMethod addPublicGetter(final String memberName,
                                       final Property property,
                                       final CtClass propertyClass)
    {
        // Only data properties get a getter here. For any other property nothing is added to the
        // class and null is returned, so callers must not rely on a non-null method.
        if (Log.isDebug())
        {
            log.debug("Processing getter for property, " + memberName);
        }
        if (property.isData())
        {
            final CtMethod method = addGetterFunctionBody(memberName,
                                                          propertyClass);
            // The Column annotation goes on the generated getter, not on the field.
            addColumnAnnotationIfNeeded((DataProperty) property, method);
            return method;
        }
        return null;
    }

    private void addColumnAnnotationIfNeeded(final DataProperty dataProperty,
                                             final CtMethod method)
    {
        // The annotation is built only when the property's leaf type is not a persistent entity.
        // For example, no DMS ColumnName item with a length of 40 gives @Column(length = 40),
        // while no column name with a length of 0 sets no member at all.
        if (!dataProperty.getType().getLeafType().isPersistentEntity())
        {
            final Annotation columnAnnotation = createAnnotation("javax.persistence.Column");
            final String columnName = dataProperty.getAnnotationItem("DMS","ColumnName");
            if (columnName != null)
            {
                columnAnnotation.addMemberValue("name", new StringMemberValue(columnName, constPool));
            }
            if (dataProperty.getLength() > 0)
            {
                columnAnnotation.addMemberValue("length", new IntegerMemberValue(constPool, dataProperty.getLength()));
            }
            // The attribute is attached only if name or length was set; otherwise the getter stays
            // unannotated.
            if (columnAnnotation.getMemberNames() != null && columnAnnotation.getMemberNames().size() > 0)
            {
                // visibleTag makes the annotation visible at runtime through reflection.
                final AnnotationsAttribute annotation = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
                annotation.addAnnotation(columnAnnotation);
                method.getMethodInfo().addAttribute(annotation);
            }
        }
    }

    @Override
    protected void addEquals()
    {
        try
        {
            final CtMethod meth =
                new CtMethod(CtClass.booleanType,
                             "equals",
                             new CtClass[] {classPool.get("java.lang.Object")},
                             ctClass);
            final StringBuffer body = new StringBuffer(255);
            // In Javassist source, $0 is this and $1 the Object argument. The identity and null
            // checks come before the instanceof test, so the cast that follows cannot fail.
            body.append("{    if ($0 == $1) { return true; }");
            body.append("    if ($1 == null) { return false; }");
            // className is the type in both the instanceof test and the cast, so only instances of
            // the generated class, or of its subclasses, get past this check.
            body.append("if (!($1 instanceof ").append(className).append(")) { return false; }");
            body.append("final ").append(className).append(" other = (").append(className).append(")$1;");

            final Map<String, PrimitiveIdInfoBean> primitiveIdPropsInfo =
                EntityHelper.getPrimitiveIdentityPropertiesClosure(entity,
                                                                   model,
                                                                   true);
            // For each key, two nulls count as equal, one null makes the objects unequal, and
            // otherwise the member's own equals decides. For key "code" this emits: if (code==
            // null){ if (other.code != null) { return false; }} else if (!code.equals(other.code))
            // { return false; }.
            for (final String propertyName : primitiveIdPropsInfo.keySet())
            {
                body.append("if (").append(propertyName).append("== null)");
                body.append("{    if (other.").append(propertyName).append(" != null) { return false; }");
                body.append("} else if (!").append(propertyName).append(".equals(other.").append(propertyName).append(")) { return false; }");
            }

            // Reached only when every id member matched, including when all of them are null on
            // both sides.
            body.append("return true; }");
            meth.setBody(body.toString());
            ctClass.addMethod(meth);
        }
        catch (NotFoundException nfe)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_GENERATION_ERROR,
                           new Object[] {className, entity.getName()} );
            mge.setRootCause(nfe);
            throw mge;
        }
        catch (CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_EQUALS_CANNOT_COMPILE,
                           new Object[] {className, entity.getName()} );
            mge.setRootCause(cce);
            throw mge;
        }
    }

    @Override
    protected void addHashCode()
    {
        try
        {
            final CtMethod meth = new CtMethod(CtClass.intType, "hashCode", NO_ARGS, ctClass);
            final StringBuffer body = new StringBuffer(255);
            // The hash starts at 1 and folds in each member with multiplier 31. With members a and
            // b both set: result = 31 * (31 * 1 + a.hashCode()) + b.hashCode().
            body.append("{ final int PRIME = 31;");
            body.append(" int result = 1; ");

            // The null tests are joined with &&, so the guard holds only when every id member is
            // null; a single null member inside the else branch adds 0 at its step. With keys a
            // and b the guard reads if ( (a == null) &&  (b == null)).
            body.append("if (");
            boolean first = true;
            final Map<String, PrimitiveIdInfoBean> primitiveIdPropsInfo =
                EntityHelper.getPrimitiveIdentityPropertiesClosure(entity,
                                                                   model,
                                                                   true);
            for (final String propertyName : primitiveIdPropsInfo.keySet())
            {
                if (!first)
                {
                    body.append(" && ");
                }
                body.append(" (").append(propertyName).append(" == null)");
                first = false;
            }
            // When every id is null there is no value to hash. equals holds such instances equal,
            // so they all hash to 0.
            body.append(") { result = 0; } else  {");

            for (final String propertyName : primitiveIdPropsInfo.keySet())
            {
                body.append("  result = PRIME * result + ((").append(propertyName).append(" == null) ? 0 : ")
                .append(propertyName).append(".hashCode()); ");
            }

            body.append(" } return result; }");
            meth.setBody(body.toString());
            ctClass.addMethod(meth);
        }
        catch (CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_HASHCODE_CANNOT_COMPILE,
                           new Object[] {className, entity.getName()} );
            mge.setRootCause(cce);
            throw mge;
        }
    }
}
