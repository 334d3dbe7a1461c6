/*
 * Adds constructors to a bean class that Javassist generates for a view. One takes the view's
 * constructor source properties in order and assigns each to its member variable; the other takes
 * no arguments and has an empty body. A Javassist compile failure is rethrown as a
 * ModelGenerationException that carries the class and type names.
 */
package fiber.data.assemblers;

import fiber.core.api.entity.Entity;
import fiber.core.api.type.Type;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;
import fiber.data.services.ModelGenerationException;
import fiber.data.services.ModelUtil;
import fiber.gen.util.GenerationUtils;

import java.util.Collection;
import java.util.List;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;

public class ViewBeanGenerator extends StructuredTypeBeanGenerator
{
    /**
     * Constructors are added before the superclass's import step, and only when the generated type
     * is a view.
     */
    protected void addImports()
    {
        if (type.isView())
            addViewConstructor((View)type);
        super.addImports();
    }

    protected void addViewConstructor(View view)
    {
        try
        {
            List<SourceProperty> constructorProperties = generationUtil.getConstructorProperties(view);
            CtClass[] paramTypes = getJavassistTypes(constructorProperties);
            CtConstructor constructor = new CtConstructor(paramTypes, ctClass);
            constructor.setBody(getConstructorBody(constructorProperties));
            ctClass.addConstructor(constructor);
            // Also add a no-arg constructor.
            CtClass[] noArgs = new CtClass[0];
            CtConstructor noArgConstructor = new CtConstructor(noArgs, ctClass);
            noArgConstructor.setBody("{}");
            ctClass.addConstructor(noArgConstructor);
        }
        catch (CannotCompileException e)
        {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_CANNOT_COMPILE_ERROR, new Object[] {className, type.getName()});
            mge.setRootCause(e);
            throw mge;
        }
    }

    /**
     * Javassist names constructor parameters $1, $2 and so on. For properties [a, b], the body
     * assigns $1 to the member of a and $2 to the member of b, in the same order getJavassistTypes
     * uses.
     */
    private String getConstructorBody(Collection<SourceProperty> properties)
    {
        StringBuilder body = new StringBuilder();
        body.append("{");
        int i = 0;
        for (SourceProperty prop : properties)
        {
            body.append(formatMemberVariable(prop.getName()));
            body.append("=").append("$").append(++i).append(";");
        }
        body.append("}");
        return body.toString();
    }

    /**
     * Each parameter type is the boxed form of the property type. An introspected entity uses the
     * entity class name from the model instead.
     */
    private CtClass[] getJavassistTypes(Collection<SourceProperty> properties)
    {
        CtClass[] types = new CtClass[properties.size()];
        int i = 0;
        for (SourceProperty property : properties)
        {
            String propertyType = typeHelper.formatBoxed(property.getType());
            Type leafType = property.getType();
            if (leafType.isEntity())
            {
                Entity entity = (Entity) leafType;
                if (GenerationUtils.isIntrospectedEntity(entity))
                {
                    propertyType = ModelUtil.getEntityClassName(model, entity, dataDestinationRegistry);
                }
            }
            types[i] = getClassForType(property.getName(), propertyType);
            i++;
        }
        return types;
    }
}
