/*
 * Builds a Java bean class for a structured type with Javassist and marks it with JPA and
 * Hibernate annotations, so the class can be mapped as a persistent entity. It overrides the
 * parent bean generator's class-declaration, getter and id-getter hooks. Each hook first lets the
 * parent create the member, then attaches a runtime-visible annotations attribute. Class-level
 * annotations cover the entity, id class, table and id generator; getter annotations cover
 * columns, ids, versions, dates, LOBs, element collections and associations. Every annotation is
 * built through createAnnotation, which puts the annotation class on the shared classPool; all
 * member values share constPool. An entity must be set through setEntity, which needs the model
 * set first.
 */
package fiber.data.assemblers;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DataProperty.AssociationCardinality;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.type.CollectionType;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.base.DateType;
import fiber.core.util.AnnotationsUtil;
import fiber.data.services.ModelGenerationException;
import fiber.data.services.ModelUtil;
import fiber.gen.api.EntityGeneratorTask;
import fiber.gen.util.GenerationUtils;
import fiber.gen.util.IdPropertyUtil;

import flex.messaging.log.Log;
import flex.messaging.util.ClassUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationMemberValue;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import javax.persistence.GenerationType;

/**
 * Generates a pojo representation given a {@link fiber.core.api.type.StructuredType}, annotated with JPA and
 * hibernate specific annotations.
 */
public class AnnotatedHibernateTypeGenerator extends StructuredTypeBeanGenerator implements EntityGeneratorTask {

    /**
     * Patent ID
     */
    public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

    /**
     * Entity being generated; set only by setEntity, which also stores it in type. The foreign-key
     * and join-column helpers and setSuperclass read it, so it must be set before they run.
     */
    protected Entity entity;
    protected String idClassName;
    /**
     * Created lazily by getGeneratedFilesMap; null until that getter is first called.
     */
    protected Map<String, Set<String>> generatedFilesMap;
    /**
     * Created lazily by getPotentiallyGeneratedFilesMap, like generatedFilesMap.
     */
    protected Map<String, Set<String>> potentiallyGeneratedFilesMap;

    private static final String VALUE = "value";
    private static final String NAME = "name";
    private static final String UNIQ = "unique";
    private static final String NULLABLE = "nullable";

    /**
     * The path argument is ignored: the parent generate always receives null here.
     */
    public boolean generate(String path) {
        return super.generate(null);
    }

    public boolean generate() {
        // The cast picks this class's one-argument generate, which then drops the argument anyway.
        return this.generate((String) null);
    }

    /**
     * Entity types also go through setEntity, so with an entity the model must already be set, or
     * IllegalStateException is thrown.
     */
    @Override
    public void setStructuredType(StructuredType structuredType) {
        super.setStructuredType(structuredType);
        if (structuredType.isEntity()) {
            setEntity((Entity) structuredType);
        }
    }

    /**
     * Only takes effect if called before the class declaration is built, because
     * addClassAnnotations reads idClassName at that point.
     */
    public void setIdClass(String idClassName) {
        this.idClassName = idClassName;
    }

    /**
     * The parent runs first because addClassAnnotations attaches its attribute to ctClass's class
     * file.
     */
    @Override
    protected void createClassDeclaration() {
        super.createClassDeclaration();
        addClassAnnotations();
    }

    /**
     * Add entity annotation to class definition.
     */
    protected void addClassAnnotations() {
        // All class-level annotations go into this one visible (runtime-retained) attribute, which
        // is attached to the class file once, at the end.
        AnnotationsAttribute anno = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
        anno.addAnnotation(createAnnotation("javax.persistence.Entity"));
        if (idClassName != null) {
            Annotation annotation = createAnnotation("javax.persistence.IdClass");
            annotation.addMemberValue(VALUE, new ClassMemberValue(idClassName, constPool));
            anno.addAnnotation(annotation);
        }
        // if table name annotation
        String tableName = type.getAnnotationItem("DMS", "Table");
        if (tableName != null) {
            Annotation annotation = createAnnotation("javax.persistence.Table");
            annotation.addMemberValue(NAME, new StringMemberValue(tableName, constPool));
            anno.addAnnotation(annotation);
        }

        // if sequence generator
        String genType = type.getAnnotationItem("IdGenerator", "type");
        // The generator kind is matched ignoring case, so "SEQUENCE" and "Table" also work; a null
        // or unrecognised value adds no generator annotation.
        if ("sequence".equalsIgnoreCase(genType)) {
            Annotation annotation = createSequenceGeneratorAnnotation(type.getAnnotationGroup("IdGenerator"));
            anno.addAnnotation(annotation);
        } else if ("table".equalsIgnoreCase(genType)) {
            // if table generator
            Annotation annotation = createTableGeneratorAnnotation(type.getAnnotationGroup("IdGenerator"));
            anno.addAnnotation(annotation);
        }
        ClassFile classFile = ctClass.getClassFile();
        classFile.addAttribute(anno);
        if (Log.isDebug()) log.debug(logAnnotation(anno));
    }
    private Annotation createSequenceGeneratorAnnotation(Map<String, String> group) {
        Annotation sequenceAnnotation = createAnnotation("javax.persistence.SequenceGenerator");
        String name = group.get("name");
        if (name == null) {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(MISSING_NAME_ANNOTATION_FOR_GENERATOR, new Object[]{type.getName()});
            throw mge;
        }
        sequenceAnnotation.addMemberValue(NAME, new StringMemberValue(name, constPool));
        // The numeric members are read through AnnotationsUtil from the type, not from the group
        // map, so they are parsed as integers; when they are absent the JPA defaults apply.
        Integer val = AnnotationsUtil.getAnnotationAsInteger(type, "IdGenerator", "allocationSize");
        if (val != null) sequenceAnnotation.addMemberValue("allocationSize", new IntegerMemberValue(constPool, val));

        val = AnnotationsUtil.getAnnotationAsInteger(type, "IdGenerator", "initialValue");
        if (val != null) sequenceAnnotation.addMemberValue("initialValue", new IntegerMemberValue(constPool, val));

        String sequenceName = group.get("sequenceName");
        if (sequenceName != null) {
            sequenceAnnotation.addMemberValue("sequenceName", new StringMemberValue(sequenceName, constPool));
        }
        return sequenceAnnotation;
    }

    private Annotation createTableGeneratorAnnotation(Map<String, String> group) {
        Annotation tableAnnotation = createAnnotation("javax.persistence.TableGenerator");
        // add attributes
        String name = group.get("name");
        if (name == null) {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(MISSING_NAME_ANNOTATION_FOR_GENERATOR, new Object[]{type.getName()});
            throw mge;
        }
        tableAnnotation.addMemberValue(NAME, new StringMemberValue(group.get("name"), constPool));
        Integer val = AnnotationsUtil.getAnnotationAsInteger(type, "IdGenerator", "allocationSize");
        if (val != null) {
            tableAnnotation.addMemberValue("allocationSize", new IntegerMemberValue(constPool, val));
        }
        val = AnnotationsUtil.getAnnotationAsInteger(type, "IdGenerator", "initialValue");
        if (val != null) {
            tableAnnotation.addMemberValue("initialValue", new IntegerMemberValue(constPool, val));
        }
        String stringValue = group.get("catalog");
        if (stringValue != null) {
            tableAnnotation.addMemberValue("catalog", new StringMemberValue(stringValue, constPool));
        }
        stringValue = group.get("pkColumnName");
        if (stringValue != null) {
            tableAnnotation.addMemberValue("pkColumnName", new StringMemberValue(stringValue, constPool));
        }
        stringValue = group.get("pkColumnValue");
        if (stringValue != null) {
            tableAnnotation.addMemberValue("pkColumnValue", new StringMemberValue(stringValue, constPool));
        }
        stringValue = group.get("schema");
        if (stringValue != null) {
            tableAnnotation.addMemberValue("schema", new StringMemberValue(stringValue, constPool));
        }
        stringValue = group.get("table");
        if (stringValue != null) {
            tableAnnotation.addMemberValue("table", new StringMemberValue(stringValue, constPool));
        }
        stringValue = group.get("valueColumnName");
        if (stringValue != null) {
            tableAnnotation.addMemberValue("valueColumnName", new StringMemberValue(stringValue, constPool));
        }
        // A comma-separated column list becomes one @UniqueConstraint wrapped in a one-element
        // array. For example, "a, b," splits to {"a", " b"} (String.split drops the trailing empty
        // entry) and trims to columnNames {"a","b"}.
        stringValue = group.get("uniqueConstraints");
        if (stringValue != null) {
            Annotation uniqueConstrainAnnotation = createAnnotation("javax.persistence.UniqueConstraint");
            String[] columnNames = stringValue.split(",");
            MemberValue[] memberValues = new MemberValue[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                String columnName = columnNames[i].trim();
                memberValues[i] = new StringMemberValue(columnName, constPool);
            }
            ArrayMemberValue columnValues = new ArrayMemberValue(constPool);
            columnValues.setValue(memberValues);
            uniqueConstrainAnnotation.addMemberValue("columnNames", columnValues);
            ArrayMemberValue constraintValues = new ArrayMemberValue(constPool);
            // The array holds exactly one annotation value, so every listed column belongs to a
            // single constraint.
            memberValues = new MemberValue[]{new AnnotationMemberValue(uniqueConstrainAnnotation,constPool)};
            constraintValues.setValue(memberValues);
            tableAnnotation.addMemberValue("uniqueConstraints", constraintValues);
        }
        return tableAnnotation;
    }

    /**
     * Overrides super to add annotations to property getter.
     *
     * @param memberName    Property name.
     * @param property      The property.
     * @param propertyClass The class of the property.
     * @return The property getter method.
     */
    @Override
    protected CtMethod addPublicGetter(String memberName, Property property, CtClass propertyClass) {
        // The parent creates the getter; only data properties get annotations, and any other
        // property's getter is returned unchanged.
        CtMethod method = super.addPublicGetter(memberName, property, propertyClass);
        if (property.isData()) {
            addPublicGetterAnnotations(method, (DataProperty) property);
        }
        return method;
    }

    /**
     * Gathers every getter annotation into one attribute. Version and temporal checks apply to all
     * data properties. Column, id, LOB and element-collection annotations are added only when the
     * leaf type is not a persistent entity; entity-valued properties are mapped only through the
     * association branch, which checks the same condition itself.
     */
    private void addPublicGetterAnnotations(CtMethod method, DataProperty dataProperty) {
        AnnotationsAttribute methodAnnotations = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
        addVersionAnnotationIfNeeded(dataProperty, methodAnnotations);
        addTemporalAnnotationIfNeeded(dataProperty, methodAnnotations);
        if (!dataProperty.getType().getLeafType().isPersistentEntity()) {
            addColumnAnnotation(dataProperty, methodAnnotations);
            addIdAnnotationsIfNeeded(dataProperty, methodAnnotations);
            addLobAnnotationIfNeeded(dataProperty, methodAnnotations);
            addElementCollectionAnnotationIfNeeded(dataProperty, methodAnnotations);
        }
        addAnnotationForAssociations(dataProperty, methodAnnotations);
        method.getMethodInfo().addAttribute(methodAnnotations);
        if (Log.isDebug()) log.debug(logAnnotation(methodAnnotations));
    }

    private void addColumnAnnotation(DataProperty dataProperty, AnnotationsAttribute methodAnnotations) {
        Annotation columnAnnotation = createAnnotation("javax.persistence.Column");

        String columnName = dataProperty.getAnnotationItem("DMS", "ColumnName");
        if (columnName != null) {
            columnAnnotation.addMemberValue(NAME, new StringMemberValue(columnName, constPool));
        }
        if (dataProperty.getLength() > 0) {
            columnAnnotation.addMemberValue("length", new IntegerMemberValue(constPool, dataProperty.getLength()));
        }
        if (!dataProperty.isId()) {
            // A one-to-one property is made unique even without an explicit unique flag, because
            // at most one row may point to each target.
            if ((dataProperty.getAssociationCardinality() == DataProperty.AssociationCardinality.ONE_TO_ONE) ||
                    dataProperty.isUnique()) {
                columnAnnotation.addMemberValue(UNIQ, new BooleanMemberValue(true, constPool));
            }
            // Required means neither optional nor guarded, so a guarded property stays nullable
            // even when it is not optional.
            if (isPropertyRequired(dataProperty)) {
                columnAnnotation.addMemberValue(NULLABLE, new BooleanMemberValue(false, constPool));
            }
        }
        methodAnnotations.addAnnotation(columnAnnotation);
    }

    private void addLobAnnotationIfNeeded(DataProperty dataProperty, AnnotationsAttribute anno) {
        if (generationUtil.isLobType(dataProperty)) {
            Annotation lobAnnotation = createAnnotation("javax.persistence.Lob");
            anno.addAnnotation(lobAnnotation);
        }
    }

    private void addIdAnnotationsIfNeeded(DataProperty dataProperty, AnnotationsAttribute methodAnnotations) {
        if (dataProperty.isId()) {
            Annotation idAnnotation = createAnnotation("javax.persistence.Id");
            methodAnnotations.addAnnotation(idAnnotation);
            addGeneratedValueAnnotationIfNeeded(dataProperty, methodAnnotations);
        }
    }

    private void addGeneratedValueAnnotationIfNeeded(DataProperty dataProperty, AnnotationsAttribute methodAnnotations) {
        if (dataProperty.isGenerated()) {
            Annotation genAnnotation = createAnnotation("javax.persistence.GeneratedValue");
            String strategy = dataProperty.getAnnotationItem("DMS", "strategy");
            if (strategy != null) {
                // Any unrecognised strategy text, such as "uuid", leaves AUTO, while a missing
                // strategy item leaves the strategy member unset.
                GenerationType type = GenerationType.AUTO;
                if (strategy.equalsIgnoreCase("sequence")) {
                    type = GenerationType.SEQUENCE;
                } else if (strategy.equalsIgnoreCase("table")) {
                    type = GenerationType.TABLE;
                } else if (strategy.equalsIgnoreCase("identity")) {
                    type = GenerationType.IDENTITY;
                }  // else do nothing

                EnumMemberValue value = new EnumMemberValue(constPool);
                // GenerationType is put on the class pool before the enum value names it as its
                // type.
                classPool.insertClassPath(new ClassClassPath(ClassUtil.createClass("javax.persistence.GenerationType", classPool.getClassLoader())));
                value.setType("javax.persistence.GenerationType");
                value.setValue(type.toString());
                genAnnotation.addMemberValue("strategy", value);
            }

            String generator = dataProperty.getAnnotationItem("DMS", "generator");
            if (generator != null) {
                genAnnotation.addMemberValue("generator", new StringMemberValue(generator, constPool));
            }
            methodAnnotations.addAnnotation(genAnnotation);
        }
    }

    private void addElementCollectionAnnotationIfNeeded(DataProperty dataProperty, AnnotationsAttribute methodAnnotations) {
        if (dataProperty.getType() instanceof CollectionType) {
            Annotation ecAnnotation = createAnnotation("javax.persistence.ElementCollection");
            String propertyType = typeHelper.formatBoxed(dataProperty.getType().getLeafType());
            ecAnnotation.addMemberValue("targetClass", new ClassMemberValue(propertyType, constPool));
            addFetchTypeAttribute(dataProperty, ecAnnotation);
            methodAnnotations.addAnnotation(ecAnnotation);
            // now add the CollectionTable
            Annotation collectionTableAnnotation = createAnnotation("javax.persistence.CollectionTable");
            // add table-name
            String name = dataProperty.getAnnotationItem("DMS", "CollectionTable");
            if (name != null) {
                collectionTableAnnotation.addMemberValue(NAME, new StringMemberValue(name, constPool));
            }
            String catalog = dataProperty.getAnnotationItem("DMS", "catalog");
            if (catalog != null) collectionTableAnnotation.addMemberValue("catalog", new StringMemberValue(catalog, constPool));
            String schema = dataProperty.getAnnotationItem("DMS", "schema");
            if (schema != null) collectionTableAnnotation.addMemberValue("schema", new StringMemberValue(schema, constPool));
            String joinColumns = dataProperty.getAnnotationItem("DMS", "JoinColumns");
            // Join column and referenced-column names come from "DMS" items and are paired by
            // position in addJoinColumnAnnotations.
            List<String> columnList = IdPropertyUtil.getNamesFromString(joinColumns);
            String joinRefNamesStr = dataProperty.getAnnotationItem("DMS", "JoinColumnReferencedNames");
            List<String> joinRefList = IdPropertyUtil.getNamesFromString(joinRefNamesStr);

            // Collection-table join columns are never read-only, unique or non-nullable.
            addJoinColumnAnnotations(columnList, joinRefList, "joinColumns", collectionTableAnnotation, false, false, false);

            // Javassist keeps no member map until a member is added, so a non-null result means a
            // name, catalog, schema or join columns were set; an empty @CollectionTable is left
            // off.
            if (collectionTableAnnotation.getMemberNames() != null)
                methodAnnotations.addAnnotation(collectionTableAnnotation);
        }
    }

    /**
     * Shared rule for column nullability and for join-column nullable=false.
     */
    private boolean isPropertyRequired(DataProperty dataProperty) {
        return !dataProperty.isOptional() && !dataProperty.hasGuard();
    }

    /**
     * Any property whose leaf type is a date, including a collection of dates, is stored as
     * TIMESTAMP.
     */
    private void addTemporalAnnotationIfNeeded(DataProperty dataProperty, AnnotationsAttribute methodAnnotations) {
        if (dataProperty.getType().getLeafType() instanceof DateType) {
            EnumMemberValue timeTemporal = new EnumMemberValue(constPool);
            Annotation temporalAnnotation = createAnnotation("javax.persistence.Temporal");
            timeTemporal.setType("javax.persistence.TemporalType");
            timeTemporal.setValue("TIMESTAMP");
            temporalAnnotation.addMemberValue(VALUE, timeTemporal);
            methodAnnotations.addAnnotation(temporalAnnotation);
        }
    }

    private void addVersionAnnotationIfNeeded(DataProperty dataProperty, AnnotationsAttribute methodAnnotations) {
        // Marks the optimistic-locking version property; it is checked whether or not the leaf
        // type is an entity.
        if (dataProperty.isVersion()) {
            Annotation versionAnnotation = createAnnotation("javax.persistence.Version");
            methodAnnotations.addAnnotation(versionAnnotation);
        }
    }

    /**
     * True only for an id property when the owning entity has more than one id property, or,
     * failing that, when the target leaf entity does. The leaf type is cast to Entity, so it is
     * evaluated only for entity-valued properties, as in getCardinalityAnnotation.
     */
    protected boolean partOfMultiId(DataProperty dataProperty) {
        boolean multiIdEntity = false;
        if (dataProperty.isId() &&
                ((entity.getIdProperties().size() > 1) ||
                        ((Entity) dataProperty.getType().getLeafType()).getIdProperties().size() > 1)) {
            multiIdEntity = true;
        }
        return multiIdEntity;
    }

    /**
     * Adds associations if needed
     *
     * @param dataProperty         The property to be analyzed.
     * @param propertyAnnotations  The annotation attribute to be populated.
     */
    protected void addAnnotationForAssociations(DataProperty dataProperty, AnnotationsAttribute propertyAnnotations) {
        // Only entity-valued properties get association mapping. The owning side, with no mappedBy
        // property, gets fetch, target, optional, join and foreign-key details. The inverse side
        // instead names the owning property through mappedBy.
        if (dataProperty.getType().getLeafType().isPersistentEntity()) {
            Annotation cardinalityAnnotation = getCardinalityAnnotation(dataProperty);
            // A null cardinality annotation, for any cardinality outside the four handled, leaves
            // the property without association annotations.
            if (cardinalityAnnotation != null) {
                if (dataProperty.getMappedByProperty() == null) {
                    addOwnerAssociationAttributes(dataProperty, cardinalityAnnotation);
                    addJoinColumnAnnotation(dataProperty, propertyAnnotations);
                    addForeignKeyNameAnnotation(dataProperty, propertyAnnotations);
                } else {
                    addMappedByAssociationAttributes(dataProperty, cardinalityAnnotation);
                }
                propertyAnnotations.addAnnotation(cardinalityAnnotation);
                // Runs after the cardinality annotation is added, for both owning and inverse
                // sides.
                addHibernateFetchModeIfNeeded(dataProperty, propertyAnnotations);
            }
        }
    }

    private Annotation getCardinalityAnnotation(DataProperty dataProperty) {
        Annotation result = null;
        AssociationCardinality associationCardinality = dataProperty.getAssociationCardinality();
        if (associationCardinality.equals(AssociationCardinality.ONE_TO_ONE)) {
            if (partOfMultiId(dataProperty))
                result = createAnnotation("javax.persistence.ManyToOne");
            else result = createAnnotation("javax.persistence.OneToOne");
        } else if (associationCardinality.equals(AssociationCardinality.ONE_TO_MANY)) {
            if (partOfMultiId(dataProperty)) {
                result = createAnnotation("javax.persistence.ManyToMany");
            } else {
                result = createAnnotation("javax.persistence.OneToMany");
            }
        } else if (associationCardinality.equals(AssociationCardinality.MANY_TO_ONE)) {
            result = createAnnotation("javax.persistence.ManyToOne");
        } else if (associationCardinality.equals(AssociationCardinality.MANY_TO_MANY)) {
            result = createAnnotation("javax.persistence.ManyToMany");
        }
        return result;
    }

    private void addOwnerAssociationAttributes(DataProperty dataProperty, Annotation associationAnnotation) {
        addFetchTypeAttribute(dataProperty, associationAnnotation);
        addTargetEntityAttribute(dataProperty, associationAnnotation);
        addOptionalAttribute(dataProperty, associationAnnotation);
    }

    private void addMappedByAssociationAttributes(DataProperty dataProperty, Annotation associationAnnotation) {
        if (!dataProperty.getAssociationCardinality().equals(AssociationCardinality.MANY_TO_ONE)) {
            addFetchTypeAttribute(dataProperty, associationAnnotation);
            addOptionalAttribute(dataProperty, associationAnnotation);
            addTargetEntityAttribute(dataProperty, associationAnnotation);
            Property reflectedProperty = dataProperty.getMappedByProperty();
            associationAnnotation.addMemberValue("mappedBy", new StringMemberValue(reflectedProperty.getName(), constPool));
        }
    }

    private void addFetchTypeAttribute(DataProperty dataProperty, Annotation annotation) {
        boolean lazy = IdPropertyUtil.useLazyFetch(dataProperty);
        EnumMemberValue fetchType = new EnumMemberValue(constPool);
        // FetchType is put on the class pool before the enum value names it as its type.
        classPool.insertClassPath(new ClassClassPath(ClassUtil.createClass("javax.persistence.FetchType", classPool.getClassLoader())));
        fetchType.setType("javax.persistence.FetchType");
        fetchType.setValue(lazy ? "LAZY" : "EAGER");
        annotation.addMemberValue("fetch", fetchType);
    }

    /**
     * targetEntity is set only for collection-typed properties, where the element class cannot be
     * taken from the getter's return type. Introspected entities use the class name given by
     * ModelUtil instead of the boxed type name.
     */
    private void addTargetEntityAttribute(DataProperty dataProperty, Annotation associationAnnotation) {
        if (dataProperty.getType().isCollectionType()) {
            String targetEntityType = typeHelper.formatBoxed(dataProperty.getType().getLeafType());
            Entity targetEntity= (Entity) dataProperty.getType().getLeafType();
            if (GenerationUtils.isIntrospectedEntity(targetEntity)) {
                targetEntityType = ModelUtil.getEntityClassName(model, targetEntity, dataDestinationRegistry);
            }
            associationAnnotation.addMemberValue("targetEntity", new ClassMemberValue(targetEntityType, constPool));
        }
    }

    /**
     * optional=false goes only on single-valued associations (many-to-one or one-to-one) that are
     * neither ids nor optional. Unlike isPropertyRequired, this check does not consider guards.
     */
    private void addOptionalAttribute(DataProperty dataProperty, Annotation associationAnnotation) {
        AssociationCardinality cardinality = dataProperty.getAssociationCardinality();
        if ((cardinality == AssociationCardinality.MANY_TO_ONE || cardinality == AssociationCardinality.ONE_TO_ONE)
                && !(dataProperty.isId()) && !(dataProperty.isOptional()))
            associationAnnotation.addMemberValue("optional", new BooleanMemberValue(false, constPool));
    }

    /**
     * Names the Hibernate foreign-key constraint with IdPropertyUtil. Only many-to-many also gets
     * an inverseName, for the join table's second key.
     */
    private void addForeignKeyNameAnnotation(DataProperty dataProperty, AnnotationsAttribute propertyAnnotation) {

        Annotation foreign = createAnnotation("org.hibernate.annotations.ForeignKey");
        String key = IdPropertyUtil.generateForeignKeyName(entity, dataProperty);
        foreign.addMemberValue(NAME, new StringMemberValue(key, constPool));
        if (dataProperty.getAssociationCardinality().equals(AssociationCardinality.MANY_TO_MANY)) {
            String inverse = IdPropertyUtil.generateInverseForeignKeyName(entity, dataProperty);
            foreign.addMemberValue("inverseName", new StringMemberValue(inverse, constPool));
        }
        propertyAnnotation.addAnnotation(foreign);
    }

    private void addJoinColumnAnnotation(DataProperty dataProperty, AnnotationsAttribute propertyAnnotation) {
        boolean unique = isPropertyUnique(dataProperty);
        boolean required = isPropertyRequired(dataProperty);
        List<String> joinColumns = IdPropertyUtil.prepareJoinColumns(dataProperty, entity);
        List<String> joinRefNames = IdPropertyUtil.prepareJoinColumnReferences(dataProperty);
        List<String> invJoinRefNames = IdPropertyUtil.prepareInverseJoinColumnReferences(dataProperty);
        String joinTable = IdPropertyUtil.getJoinTableName(dataProperty, entity);

        if (joinTable != null) {
            Annotation joinTableAnnotation = createAnnotation("javax.persistence.JoinTable");
            joinTableAnnotation.addMemberValue(NAME, new StringMemberValue(joinTable, constPool));
            addJoinColumnAnnotations(joinColumns, joinRefNames, "joinColumns", joinTableAnnotation, false, unique, required);
            List<String> inverseJoinColumns = IdPropertyUtil.prepareInverseJoinColumns(dataProperty);
            addJoinColumnAnnotations(inverseJoinColumns, invJoinRefNames, "inverseJoinColumns", joinTableAnnotation, false, unique, required);
            propertyAnnotation.addAnnotation(joinTableAnnotation);
        } else if (joinColumns.size() > 1) {
            Annotation joinColumnsAnnotation = createAnnotation("javax.persistence.JoinColumns");
            addJoinColumnAnnotations(joinColumns, joinRefNames, VALUE, joinColumnsAnnotation, dataProperty.isId(), unique, required);
            propertyAnnotation.addAnnotation(joinColumnsAnnotation);
        } else if (joinColumns.size() == 1) {
            String columnName = joinColumns.get(0);
            Annotation joinColumnAnnotation = createAnnotation("javax.persistence.JoinColumn");
            joinColumnAnnotation.addMemberValue(NAME, new StringMemberValue(columnName, constPool));
            if (joinRefNames != null && joinRefNames.size() > 0) {
                String referenceColumn = joinRefNames.get(0);
                joinColumnAnnotation.addMemberValue("referencedColumnName", new StringMemberValue(referenceColumn, constPool));
            }
            if (required)
                joinColumnAnnotation.addMemberValue("nullable", new BooleanMemberValue(false, constPool));
            if (unique)
                joinColumnAnnotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
            // An id association's column is also mapped by the id itself, so the association side
            // is made non-insertable and non-updatable.
            if (dataProperty.isId()) {
                joinColumnAnnotation.addMemberValue("insertable", new BooleanMemberValue(false, constPool));
                joinColumnAnnotation.addMemberValue("updatable", new BooleanMemberValue(false, constPool));
            }
            propertyAnnotation.addAnnotation(joinColumnAnnotation);
        } else {
            if (!dataProperty.isId() && (required || dataProperty.getAssociationCardinality() == AssociationCardinality.ONE_TO_ONE)) {
                Annotation joinColumnAnnotation = createAnnotation("javax.persistence.JoinColumn");
                if (required)
                    joinColumnAnnotation.addMemberValue("nullable", new BooleanMemberValue(false, constPool));
                if (dataProperty.getAssociationCardinality() == AssociationCardinality.ONE_TO_ONE)
                    joinColumnAnnotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
                propertyAnnotation.addAnnotation(joinColumnAnnotation);
            }
        }
    }

    /**
     * Only non-id one-to-one associations get unique join columns; isId is checked first.
     */
    private boolean isPropertyUnique(DataProperty dataProperty) {
        return !dataProperty.isId() && (dataProperty.getAssociationCardinality() == AssociationCardinality.ONE_TO_ONE);
    }

    private void addJoinColumnAnnotations(List<String> joinColumns, List<String> refColumns, String annoAttName, Annotation
            targetAnnotation, boolean readOnly, boolean unique, boolean required) {
        if (joinColumns.size() > 0) {
            MemberValue[] memberValues = new MemberValue[joinColumns.size()];

            for (int joinColumnIndex = 0; joinColumnIndex < joinColumns.size(); joinColumnIndex++) {
                String jcName = joinColumns.get(joinColumnIndex);
                Annotation joinColumnAnnotation = createAnnotation("javax.persistence.JoinColumn");
                joinColumnAnnotation.addMemberValue(NAME, new StringMemberValue(jcName, constPool));
                if (refColumns != null && joinColumnIndex < refColumns.size()) {
                    joinColumnAnnotation.addMemberValue("referencedColumnName",
                            new StringMemberValue(refColumns.get(joinColumnIndex), constPool));
                }
                if (readOnly) {
                    joinColumnAnnotation.addMemberValue("insertable", new BooleanMemberValue(false, constPool));
                    joinColumnAnnotation.addMemberValue("updatable", new BooleanMemberValue(false, constPool));
                }
                if (unique) {
                    joinColumnAnnotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
                }
                if (required) {
                    joinColumnAnnotation.addMemberValue("nullable", new BooleanMemberValue(false, constPool));
                }
                memberValues[joinColumnIndex] = new AnnotationMemberValue(joinColumnAnnotation, constPool);
            }
            ArrayMemberValue amv = new ArrayMemberValue(constPool);
            amv.setValue(memberValues);
            targetAnnotation.addMemberValue(annoAttName, amv);
        }
    }

    /**
     * Eager one-to-many and many-to-many collections get Hibernate's SUBSELECT fetch mode; lazy
     * ones and single-valued associations get nothing.
     */
    private void addHibernateFetchModeIfNeeded(DataProperty dataProperty, AnnotationsAttribute annotationGroup) {
        boolean eager = !IdPropertyUtil.useLazyFetch(dataProperty);
        if (eager &&
                (dataProperty.getAssociationCardinality().equals(AssociationCardinality.ONE_TO_MANY) ||
                        dataProperty.getAssociationCardinality().equals(AssociationCardinality.MANY_TO_MANY))) {
            EnumMemberValue fetchSubselect = new EnumMemberValue(constPool);
            Annotation fetch = createAnnotation("org.hibernate.annotations.Fetch");
            fetchSubselect.setType("org.hibernate.annotations.FetchMode");
            fetchSubselect.setValue("SUBSELECT");
            fetch.addMemberValue(VALUE, fetchSubselect);
            annotationGroup.addAnnotation(fetch);
        }
    }

    /**
     * Only data properties marked as ids get an id getter. Such a property is cast to IdProperty,
     * and in every other case null is returned with no getter created.
     */
    @Override
    protected CtMethod addIdForStructuredType(Property idProperty, String idName) {
        if (idProperty.isData()) {
            if (((DataProperty) idProperty).isId()) {
                return addIdForPersistentEntity((IdProperty) idProperty, idName, true);
            }
            return null;
        } else {
            return null;
        }
    }

    protected CtMethod addIdForPersistentEntity(IdProperty idProperty, String idName, boolean annotateAsId) {
        CtMethod getterMethod = super.addIdForStructuredType(idProperty, idName);
        addIdAnnotationsIfNeeded(idProperty, annotateAsId, getterMethod);
        return getterMethod;
    }

    /**
     * Add annotations for the ID getter if needed.
     *
     * @param idProperty     The Id property.
     * @param annotateAsId   true if the annotation is for identity or a false for just a column.
     * @param getterMethod   The getter method.
     */
    private void addIdAnnotationsIfNeeded(IdProperty idProperty, boolean annotateAsId, CtMethod getterMethod) {
        // Uses its own attribute, separate from the one built in addPublicGetterAnnotations.
        // @Column gets a length only when it is positive, and is omitted otherwise.
        AnnotationsAttribute idAnnotations = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);

        if (idProperty.getLength() > 0) {
            Annotation columnAnn = createAnnotation("javax.persistence.Column");
            columnAnn.addMemberValue("length", new IntegerMemberValue(constPool, idProperty.getLength()));
            idAnnotations.addAnnotation(columnAnn);
        }

        if (annotateAsId) {
            Annotation id = createAnnotation("javax.persistence.Id");
            idAnnotations.addAnnotation(id);
        }
        getterMethod.getMethodInfo().addAttribute(idAnnotations);
        if (Log.isDebug()) log.debug(logAnnotation(idAnnotations));
    }

    /**
     * Sets the class that the current class extends.
     *
     * @param extendsClass The classname that the current class is to extend. Assumed to be in classpath.
     */
    protected void setSuperclass(String extendsClass) {
        // Both Javassist failures are wrapped in ModelGenerationException with the same message.
        // The message uses entity.getName(), so an entity must be set first.
        try {
            ctClass.setSuperclass(classPool.get(extendsClass));
        } catch (CannotCompileException cce) {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[]{className, entity.getName()});
            mge.setRootCause(cce);
            throw mge;
        } catch (NotFoundException nfe) {
            ModelGenerationException mge = new ModelGenerationException();
            mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[]{className, entity.getName()});
            mge.setRootCause(nfe);
            throw mge;
        }
    }

    /**
     * Loads the annotation class with the class pool's loader and puts it on the class pool, so
     * Javassist can resolve it while writing annotation members. Each call inserts another class
     * path entry.
     */
    protected Annotation createAnnotation(String typeName) {
        Annotation annotation = new Annotation(typeName, constPool);
        classPool.insertClassPath(new ClassClassPath(ClassUtil.createClass(typeName, classPool.getClassLoader())));
        return annotation;
    }

    /**
     * The model must be set before this call. The entity must equal the model's entity of the same
     * name, or IllegalArgumentException is thrown. On success it becomes both entity and type.
     */
    public void setEntity(Entity entity) {
        if (model == null)
            throw new IllegalStateException("model has not been set");
        Entity modelEntity = model.getEntity(entity.getName());
        if (modelEntity == null || !modelEntity.equals(entity))
            throw new IllegalArgumentException("model does not contain entity");

        this.entity = entity;
        type = entity;
    }

    /**
     * Debug utility method to log the added annotation.
     *
     * @param anno The annotation attribute that was added.
     * @return A debug message with the annotation.
     */
    private String logAnnotation(AnnotationsAttribute anno) {
        // Produces text such as "Adding annotation: @javax.persistence.Column(name=X,length=10)",
        // with successive annotations joined by commas.
        Annotation[] annotations = anno.getAnnotations();
        StringBuilder debug = new StringBuilder(255);
        for (int i = 0; i < annotations.length; i++) {
            Annotation annotation = annotations[i];
            if (i > 0) {
                debug.append(',');
            }
            debug.append("Adding annotation: @").append(annotation.getTypeName()).append('(');
            boolean first = true;
            Set<String> members = annotation.getMemberNames();
            // An annotation with no members has a null member set and is printed with empty
            // parentheses.
            if (members != null) {
                for (String member : members) {
                    if (!first) {
                        debug.append(',');
                    }
                    debug.append(member).append('=');
                    MemberValue mv = annotation.getMemberValue(member);
                    // Class values are printed through getValue, so the bare class name is shown.
                    if (mv instanceof ClassMemberValue) {
                        debug.append(((ClassMemberValue) mv).getValue());
                    } else {
                        debug.append(mv.toString());
                    }
                    first = false;
                }
            }

            debug.append(')');
        }
        return debug.toString();
    }

    public boolean generate(String path, Set<String> generationOutput) {
        // Output tracking through a set is not supported; callers must use the one-argument
        // generate.
        throw new UnsupportedOperationException("Generation output tracking API not supported.  Use single argument generate API");
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public Map<String, Set<String>> getGeneratedFilesMap() {
        // Created on first call, so callers always get the same non-null map afterwards and can
        // add to it.
        if (this.generatedFilesMap == null) {
            this.generatedFilesMap = new HashMap<String, Set<String>>();
        }
        return this.generatedFilesMap;
    }

    public Map<String, Set<String>> getPotentiallyGeneratedFilesMap() {
        // Created lazily in the same way as getGeneratedFilesMap.
        if (this.potentiallyGeneratedFilesMap == null) {
            this.potentiallyGeneratedFilesMap = new HashMap<String, Set<String>>();
        }
        return this.potentiallyGeneratedFilesMap;
    }

    public String getOutputPathForLastGeneration() {
        // Returns lastOutputPath as set by the parent generator, which may differ from outputPath.
        return lastOutputPath;
    }
}
