/*
 * Turns a StructuredType from the model into a Java bean class built in memory with Javassist.
 * generate runs a fixed sequence: set up the pool and make the class, add a private field with
 * getter and setter for each non-derived property and each primitive identity property, then
 * compile equals and hashCode over the type's id properties. It then registers imports and, if a
 * model annotation names a directory, writes the class file there. The model, structured type,
 * qualified class name and package name must be set beforehand; setModel also builds the type
 * helper and term formatter that generation needs. ctClass and constPool are filled by makeClass
 * and read by every later step, and getByteCodeBean loads the finished class. Protected hooks such
 * as formatMemberVariable, addPublicGetter and defineClassImplementsOrExtends let subclasses
 * change naming, getters and supertypes.
 */
package fiber.data.assemblers;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.core.util.NameUtil;
import fiber.core.util.StringUtils;
import fiber.data.services.DataDestinationDeploymentInfo;
import fiber.data.services.ModelGenerationException;
import fiber.data.services.ModelUtil;
import fiber.gen.api.StructuredTypeGenerator;
import fiber.gen.java.JavaTypeHelper;
import fiber.gen.java.utils.JavaGenerationUtils;
import fiber.gen.util.EntityHelper;
import fiber.gen.util.GenerationUtils;
import fiber.gen.util.PrimitiveIdInfoBean;
import fiber.runtime.gen.EntityUtilityTermFormatter;

import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;

public class StructuredTypeBeanGenerator implements StructuredTypeGenerator
{
    protected Model model;
    protected StructuredType type;
    protected String className;
    /**
     * The class under construction. It stays null until makeClass runs, which is how
     * getByteCodeBean tells that nothing was generated yet.
     */
    protected CtClass ctClass;
    protected ClassPool classPool;
    /**
     * Constant pool of ctClass's class file, kept for building annotation member values, as
     * IdClassGenerator does.
     */
    protected ConstPool constPool;
    protected String packageName;

    /**
     * Created in setModel; it formats property types into Java class names and supplies the import
     * names read by addImports.
     */
    protected JavaTypeHelper        typeHelper;
    protected EntityUtilityTermFormatter termFormatter;
    protected JavaGenerationUtils generationUtil;

    protected Logger log;
    /**
     * Passed to ModelUtil.getEntityClassName wherever an entity must be mapped to its Java class
     * name; null unless set.
     */
    protected HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry = null;

    /**
     * Shared empty parameter list for the generated no-argument getters and hashCode.
     */
    protected static final CtClass[] NO_ARGS = new CtClass[0];

    public StructuredTypeBeanGenerator()
    {
        super();
        // Debug output below is guarded by the static Log.isDebug, so messages are only built when
        // debug logging is on.
        log = Log.getLogger("Model.Generation");
        generationUtil = new JavaGenerationUtils();

        outputPath = null;
        lastOutputPath = null;
    }

    public ClassPool getClassPool()
    {
        return classPool;
    }

    public void setClassPool(ClassPool classPool)
    {
        this.classPool = classPool;
    }

    public boolean generate(final Writer writer)
    {
        // These checks run only when assertions are enabled. type and typeHelper are also
        // dereferenced below, so setStructuredType and setModel must have been called as well.
        assert className != null;
        assert packageName != null;

        if (Log.isDebug())
        {
            log.debug("Processing structured type, " + type.getName() + ", class = " + className);
        }

        typeHelper.setHomePackage(packageName);
        
        // Order matters: members and methods need the ctClass and constPool set by
        // createClassDeclaration, and the dump writes whatever the class file holds at that point.
        createClassDeclaration();
        addClassMembersAndFunctions();
        addEquals();
        addHashCode();
        addImports();
        dumpClassBytesToFile();

        if (Log.isDebug())
        {
            log.debug("End processing structured type, " + type.getName());
        }

        // Returns true on every normal completion; failures surface as ModelGenerationException
        // instead.
        return true;        
    }

    protected void createClassDeclaration()
    {
        setupClassPool();
        makeClass();
        defineClassImplementsOrExtends();
    }

    /**
     * Add the requisite members and methods to the entity.
     */
    protected void addClassMembersAndFunctions()
    {
        // Derived properties get no field or accessors; only non-derived ones are stored.
        for (final Property property : type.getNonDerivedProperties())
        {
            addBeanProperty(property);
        }

        final Map<String, PrimitiveIdInfoBean> idProperties =
            EntityHelper.getPrimitiveIdentityPropertiesClosure(type,
                                                               model,
                                                               false);
        // Each entry's key, not the property's own name, names the id member.
        for (final Map.Entry<String, PrimitiveIdInfoBean> entry : idProperties.entrySet())
        {
            addIdForStructuredType(entry.getValue().getProperty(),
                                   entry.getKey());
        }
    }

    /**
     * Add a member variable and setter/getter methods for a property.
     *
     * @param property The property to add to generate members for.
     */
    protected void addBeanProperty(final Property property)
    {
        final String propertyName = property.getName();
        // formatBoxed supplies the type name. equals and hashCode later compare members with null
        // and call their equals and hashCode, which compiles only for reference types.
        String propertyType = typeHelper.formatBoxed(property.getType());

        // This is the property's own type, not its leaf type, so only a property typed directly as
        // an entity takes the branch below.
        final Type leafType = property.getType();
        if (leafType.isEntity())
        {
            final Entity entity = (Entity) leafType;
            // For entities that GenerationUtils reports as introspected, the field uses the Java
            // class name registered for that entity instead of the formatted type name.
            if (GenerationUtils.isIntrospectedEntity(entity))
            {
                propertyType = ModelUtil.getEntityClassName(model, entity, dataDestinationRegistry);
            }
        }

        if (Log.isDebug())
        {
            log.debug("Processing property, " + propertyName + ", type = " + propertyType);
        }

        // The class is resolved first, so an unknown type fails with GENERATE_FIELD_TYPE_NOT_FOUND
        // before anything is added to ctClass.
        final CtClass propertyClass = getClassForType(propertyName, propertyType);
        addMemberVariable(propertyName, property, propertyClass);
        // Field first, then getter, then setter: the accessor bodies refer to the field, so it
        // must already exist when they compile.
        addPublicGetter(propertyName, property, propertyClass);
        addPublicSetter(propertyName, propertyClass);

        if (Log.isDebug())
        {
            log.debug("End processing property, " + propertyName);
        }
    }

    /**
     * Add a public getter
     *
     * @param memberName the member name
     * @param propertyClass the property class
     * @return returns CtMethod
     */
    protected CtMethod addPublicGetter(final String memberName,
                                       final Property property,
                                       final CtClass propertyClass)
    {
        if (Log.isDebug())
        {
            log.debug("Processing getter for property, " + memberName);
        }
        // In this class every property gets a plain getter. The returned method lets an override,
        // such as IdClassGenerator's, attach annotations to it.
        return addGetterFunctionBody(memberName, propertyClass);
    }

    /**
     * Add the function body for a getter.
     *
     * @param propertyName the property name
     * @param propertyClass the property class
     * @return returns CtMethod
     */
    protected CtMethod addGetterFunctionBody(final String propertyName,
                                             final CtClass propertyClass)
    {
        try
        {
            final CtMethod method =
                new CtMethod(propertyClass, formatGetter(propertyName), NO_ARGS, ctClass);
            // For property "name" this compiles { return _name; }, using whatever
            // formatMemberVariable returns in the class in use.
            method.setBody("{ return " + formatMemberVariable(propertyName) + "; }");
            // setBody compiles the source against ctClass, so the field must already exist. A
            // compile failure becomes GENERATE_GETTER_CANNOT_COMPILE with the property, class and
            // type names as arguments.
            ctClass.addMethod(method);
            return method;
        }
        catch (CannotCompileException e)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_GETTER_CANNOT_COMPILE,
                           new Object[] {propertyName, className, type.getName()});
            mge.setRootCause(e);
            throw mge;
        }
    }

    /**
     * Add the member variable for a property.
     *
     * @param memberName the member name
     * @param property the property object
     * @param propertyClass the property class
     * @return returns CtClass
     */
    protected CtClass addMemberVariable(final String memberName,
                                        final Property property,
                                        final CtClass propertyClass)
    {
        try
        {
            final String memberVariable = formatMemberVariable(memberName);
            final CtField field = new CtField(propertyClass, memberVariable, ctClass);
            // Every field created here is private; access goes through the generated accessors.
            field.setModifiers(Modifier.PRIVATE);

            // Only data properties with a default value get an initializer, and isData guards the
            // cast to DataProperty.
            if (property.isData() && ((DataProperty) property).hasDefaultValue())
            {
                final Term   valueTerm = ((DataProperty) property).getDefaultValueTerm();
                final String expression = termFormatter.format(valueTerm);

                // If the property type is boxed and the default value expression is primitive,
                // change the expression to boxed value by wrapping the expression in a type wrapper.
                //
                final Type valueType = valueTerm.getType();
                final String init = termFormatter.formatUnboxedToBoxed(expression, valueType);
                // The initializer is Javassist source text compiled into the class, so the
                // formatted expression must be valid Java for the field's type, or
                // CannotCompileException is raised.
                ctClass.addField(field, init);
            }
            else
            {
                ctClass.addField(field);
            }
            // Returns the class it was given, unchanged.
            return propertyClass;
        }
        catch (final CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_FIELD_CANNOT_COMPILE,
                           new Object[] {memberName, className, type.getName()});
            mge.setRootCause(cce);
            throw mge;
        }
    }
    protected String formatMemberVariable(final String propertyName)
    {
        // Fields carry a leading underscore, so property "name" is stored as "_name". In this
        // class the accessors, equals and hashCode all take field names from this method, so an
        // override renames them consistently.
        return "_" + propertyName;
    }

    protected String formatSetter(final String propertyName)
    {
        // Accessor names are "set" or "get" plus StringUtils.capitalize of the property name; the
        // field name they touch comes from formatMemberVariable.
        return "set" + StringUtils.capitalize(propertyName);
    }

    protected String formatGetter(final String propertyName)
    {
        return "get" + StringUtils.capitalize(propertyName);
    }

    /**
     * Add a public setter
     *
     * @param memberName the member name
     * @param propertyClass the property class
     */
    protected void addPublicSetter(final String memberName,
                                   final CtClass propertyClass)
    {
        if (Log.isDebug())
        {
            log.debug("Processing setter for property, " + memberName);
        }
        try
        {
            final CtMethod method = new CtMethod(CtClass.voidType, formatSetter(memberName), new CtClass[]{propertyClass}, ctClass);
            // $1 is the setter's single argument in Javassist source, e.g. { _name = $1; }.
            method.setBody("{ " + formatMemberVariable(memberName) + " = $1; }");
            ctClass.addMethod(method);
        }
        catch (final CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_SETTER_CANNOT_COMPILE,
                           new Object[] {memberName, className, type.getName()});
            mge.setRootCause(cce);
            throw mge;
        }
    }

    /**
     * Add an Id property to a structured type.
     *
     * @param idProperty the id property
     * @param idName the id name
     * @return CtMethod
     */
    protected CtMethod addIdForStructuredType(final Property idProperty, final String idName)
    {
        // The id member uses the leaf type of the property, unlike addBeanProperty, which formats
        // the property's own type.
        final Type idPropertyType = idProperty.getType().getLeafType();
        final String idType = typeHelper.formatBoxed(idPropertyType);

        if (Log.isDebug())
        {
            log.debug("Generating id property: " + idName + "; type = " + idType);
        }

        final CtClass idPropertyClass = getClassForType(idName, idType);
        addMemberVariable(idName, idProperty, idPropertyClass);

        // Both accessors need the field added just above. The getter is returned so callers can
        // decorate it.
        addPublicSetter(idName, idPropertyClass);
        return addGetterFunctionBody(idName, idPropertyClass);
    }

    /**
     * Setup the javassist class pool.
     */
    private void setupClassPool()
    {
        if (classPool == null)
        {
            // Falls back to the web-app pool unless setClassPool was called before generate.
            classPool = WebAppClassPool.getWebAppClassPool();
        }
        // These run on every generate call: appendSystemPath adds the system class path to the
        // pool's search path, and the java.io import lets compiled source name java.io classes
        // without qualification.
        classPool.appendSystemPath();
        classPool.importPackage("java.io");
    }

    /**
     * Make the entity class only.
     */
    private void makeClass()
    {
        ctClass = classPool.makeClass(className);
        final ClassFile cf = ctClass.getClassFile();
        // constPool is taken from this new class file, so annotations built against it belong to
        // this class.
        constPool = cf.getConstPool();

        // Target the Java 5 class file version.
        cf.setVersionToJava5();
    }

    /**
     * Define what the class implements or extends.
     */
    protected void defineClassImplementsOrExtends()
    {
        // By default the generated bean implements java.io.Serializable; this is a protected hook
        // that an override can extend with other supertypes.
        addInterface("java.io.Serializable");
    }

    /**
     * Add an interface that the class implements.
     */
    protected void addInterface(final String interfaceName)
    {
        try
        {
            // The interface must be loadable through classPool; a NotFoundException is reported as
            // UNKNOWN_GENERATION_ERROR.
            ctClass.addInterface(classPool.get(interfaceName));
        }
        catch (final NotFoundException nfe)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_GENERATION_ERROR,
                           new Object[] {className, type.getName()});
            mge.setRootCause(nfe);
            throw mge;
        }
    }

    /**
     * Add the imports for the entity class.
     */
    protected void addImports()
    {
        for (final String importString : typeHelper.getImports())
        {
            // Registers NameUtil.qualifier of each import name with the pool, so source compiled
            // by the pool afterwards can use those names unqualified.
            classPool.importPackage(NameUtil.qualifier(importString));
        }

        // Associated entities are mapped to Java class names through the same registry that
        // addBeanProperty uses, and each class name is registered with the pool.
        final Collection<Entity> associatedEntity = type.getAssociatedEntities(true, true);
        for (final Entity entity : associatedEntity)
        {
                final String entityClassName =
                     ModelUtil.getEntityClassName(model, entity, dataDestinationRegistry);
                classPool.importPackage(entityClassName);

        }
       
    }

    /**
     * Add an equals method to the entity implementation class.
     */
    protected void addEquals()
    {
        try
        {
            final CtMethod meth =
                new CtMethod(CtClass.booleanType,
                             "equals",
                             new CtClass[] {classPool.get("java.lang.Object")},
                             ctClass);
            final StringBuilder body = new StringBuilder(255);
            // $0 is this and $1 the argument. The identity and null checks precede the instanceof
            // test, so the cast that follows cannot fail.
            body.append("{    if ($0 == $1) { return true; }");
            body.append("    if ($1 == null) { return false; }");
            body.append("if (!($1 instanceof ").append(className).append(")) { return false; }");
            body.append("final ").append(className).append(" other = (").append(className).append(")$1;");

            // Compares only the type's id properties, through their formatted field names. For id
            // "code" this emits: if (_code== null){ if (other._code != null) { return false; }}
            // else if (!_code.equals(other._code)) { return false; }. With no id properties, the
            // body reduces to the type test and returns true.
            for (final Property idProperty: type.getTypeIdProperties())
            {
                final String identity = formatMemberVariable(idProperty.getName());
                body.append("if (").append(identity).append("== null)");
                body.append("{    if (other.").append(identity).append(" != null) { return false; }");
                body.append("} else if (!").append(identity).append(".equals(other.").append(identity).append(")) { return false; }");
            }
            body.append("return true; }");
            meth.setBody(body.toString());
            ctClass.addMethod(meth);
        }
        catch (final NotFoundException nfe)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_GENERATION_ERROR,
                           new Object[] {className, type.getName()});
            mge.setRootCause(nfe);
            throw mge;
        }
        catch (final CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_EQUALS_CANNOT_COMPILE,
                           new Object[] {className, type.getName()});
            mge.setRootCause(cce);
            throw mge;
        }
    }

    /**
     * Add an hashCode method to the entity implementation class.
     */
    protected void addHashCode()
    {
        try
        {
            final CtMethod meth = new CtMethod(CtClass.intType, "hashCode", NO_ARGS, ctClass);
            final StringBuilder body = new StringBuilder(255);
            // With ids a and b both set: result = 31 * (31 * 1 + _a.hashCode()) + _b.hashCode(). A
            // null id adds 0 at its step.
            body.append("{    final int PRIME = 31;");
            body.append("    int result = 1;");

            body.append("if (");
            boolean first = true;
            // The guard is the &&-join of null tests over all ids, e.g. if ( (_a == null) &&  (_b
            // == null)). When it holds, the hash is System.identityHashCode of this object.
            for (final Property idProperty : type.getTypeIdProperties())
            {
                final String identity = formatMemberVariable(idProperty.getName());
                if (!first)
                {
                    body.append(" && ");
                }
                body.append(" (").append(identity).append(" == null)");
                first = false;
            }
            // A type with no id has no guard to test: equals holds all its instances equal, so
            // they all hash to 1.
            if (first)
            {
                body.append("false");
            }
            body.append(") { result = System.identityHashCode($0); }    else     {");

            for (final Property idProperty : type.getTypeIdProperties())
            {
                final String identity = formatMemberVariable(idProperty.getName());
                body.append("        result = PRIME * result + ((").append(identity).append(" == null) ? 0 : ")
                    .append(identity).append(".hashCode()); ");
            }
            body.append("    }    return result;}");
            meth.setBody(body.toString());
            ctClass.addMethod(meth);
        }
        catch (final CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(GENERATE_HASHCODE_CANNOT_COMPILE,
                           new Object[] {className, type.getName()});
            mge.setRootCause(cce);
            throw mge;
        }
    }

    /**
     * Setup a javassist class for the specified property type
     *
     * @param propertyName property name that requires the type
     * @param propertyType entity class name the property refers to
     * @return class definition for property type
     */
     protected CtClass getClassForType(final String propertyName, final String propertyType)
     {
         try
         {
             // A name the pool cannot resolve is reported with the property name, class name, type
             // name and missing type name, in that order, as message arguments.
             return classPool.get(propertyType);
         }
         catch (final NotFoundException nfe)
         {
             final ModelGenerationException mge = new ModelGenerationException();
             mge.setMessage(GENERATE_FIELD_TYPE_NOT_FOUND,
                           new Object[] {propertyName, className, type.getName(), propertyType} );
             mge.setRootCause(nfe);
             throw mge;
         }
     }

    public Class<?> getByteCodeBean()
    {
        // Returns null when no class has been made yet.
        if (ctClass == null) return null;

        try
        {
            // toClass loads the generated bytecode as a real class, after which Javassist freezes
            // ctClass against further edits.
            return ctClass.toClass();
        }
        catch (CannotCompileException cce)
        {
            final ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_CANNOT_COMPILE_ERROR,
                           new Object[] {className, type.getName()});
            mge.setRootCause(cce);
            throw mge;
        }
    }

    public void setStructuredType(final StructuredType structuredType)
    {
        this.type = structuredType;
    }

    public void setModel(final Model model)
    {
        this.model = model;
        // The type helper and term formatter are rebuilt for each model, and generate depends on
        // both, so setModel must run before generate.
        this.typeHelper = new HibernateTypeHelper(model);
        this.termFormatter = new EntityUtilityTermFormatter(typeHelper, model, null);
    }

    public void setQualifiedClassName(final String className)
    {
        this.className = className;
    }

    public void setPackageName(final String packageName)
    {
        this.packageName = packageName;
    }

    public HashMap<String, DataDestinationDeploymentInfo> getDataDestinationRegistry()
    {
        return dataDestinationRegistry;
    }

    public void setDataDestinationRegistry(final HashMap<String, DataDestinationDeploymentInfo> dataDestinationRegistry)
    {
        this.dataDestinationRegistry = dataDestinationRegistry;
    }

    private void dumpClassBytesToFile()
    {
        // The model's DMS JavaClassDirectory annotation switches on writing; without it the class
        // exists only in the pool and in memory.
        final String dumpClassDir =
            model.getAnnotationItem("DMS", "JavaClassDirectory");
        if (dumpClassDir != null)
        {
            dump(dumpClassDir);
        }
    }

    private void dump(final String dumpDir)
    {
        final ClassFile cf = ctClass.getClassFile();
        try
        {
            // Only the simple name after the last dot is used and no package directories are
            // created, so class "pkg.Order" is written as <dir>/Order.class.
            final String filename = dumpDir + "/" +
                                    StringUtils.substringAfterLast(className, ".") +
                                    ".class";
            if (Log.isDebug())
            {
                log.debug("Writing class to file, " + filename);
            }

            final FileOutputStream fos = new FileOutputStream(filename);
            try
            {
                // Closing the DataOutputStream also closes fos; the outer finally then closes it
                // again.
                final DataOutputStream dos = new DataOutputStream(fos);
                try
                {
                    cf.write(dos);
                }
                finally
                {
                    dos.close();
                }
            }
            finally
            {
                fos.close();
            }
        }
        catch (IOException ioe)
        {
            // Write failures are only logged as warnings; generate still returns true.
            log.warn("IO Exception dumping class file to disk: " + ioe.getMessage());
        }
    }

  /**
   * Message codes passed to ModelGenerationException.setMessage, each paired with the argument
   * array built where it is thrown.
   */
  public static final int UNKNOWN_GENERATION_ERROR = 50101;
  public static final int GENERATE_EQUALS_CANNOT_COMPILE = 50102;
  public static final int GENERATE_HASHCODE_CANNOT_COMPILE = 50103;
  public static final int GENERATE_GETTER_CANNOT_COMPILE = 50104;
  public static final int GENERATE_SETTER_CANNOT_COMPILE = 50105;
  public static final int GENERATE_FIELD_CANNOT_COMPILE = 50106;
  public static final int GENERATE_FIELD_TYPE_NOT_FOUND = 50107;
  public static final int UNKNOWN_CANNOT_COMPILE_ERROR = 50108;
  public static final int MISSING_NAME_ANNOTATION_FOR_GENERATOR = 50110;

    protected String outputPath;
    protected String lastOutputPath;


    /**
     * No build context is kept: the getter returns null and the setter ignores its argument.
     */
    @Override
    public BuildContext getBuildContext()
    {
        return null;
    }

    @Override
    public void setBuildContext(BuildContext buildContext)
    {
    }

}
