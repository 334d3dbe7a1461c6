/*
 * Pins down the rules under the host's commands: update modes, deployment order, listener calls,
 * the file store, destination settings, validation, class reuse, introspection matching, fill
 * arguments and error texts. Each test gets a fresh ModelHost over a temporary store, configured
 * with two listener classes, and drives it either through text commands or through the service and
 * helper classes directly. Recorder and RecordingAssembler are created by the deployment code from
 * their class names, so they pass what they receive back to the assertions through static
 * collections. The DMS, DIALECT and MANAGED fragments are combined into model text; DMS and
 * MANAGED leave their annotation element open, and callers close it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fiber.core.api.Model;
import fiber.data.services.AbstractModelDeploymentListener;
import fiber.data.services.FiberDeployException;
import fiber.data.services.FilePersistence;
import fiber.data.services.ModelDeploymentService;
import fiber.data.services.ModelDeploymentService.DBUpdateMode;
import fiber.data.services.ModelSerializationUtil;
import fiber.data.services.ModelUtil;
import fiber.data.services.PersistenceException;

import flex.data.assemblers.AbstractAssembler;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the jobs rest on: update modes, scheduling, destination settings, table
 * matching, fill arguments and error messages.
 */
public class ModelRulesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ModelHost host;

    /**
     * Left open and without a dialect so a test can append DIALECT, assembler items or nothing
     * before closing it; the nodialect case depends on leaving the dialect out.
     */
    private static final String DMS = "<annotation name=\"DMS\">"
        + "<item name=\"hibernate.connection.url\">jdbc:hsqldb:mem:rules</item>"
        + "<item name=\"hibernate.connection.driver_class\">org.hsqldb.jdbc.JDBCDriver</item>"
        + "<item name=\"hibernate.connection.username\">sa</item>";
    private static final String DIALECT = "<item name=\"hibernate.dialect\">org.hibernate.dialect.HSQLDialect</item>";
    /**
     * ServerType LCDS marks an entity or view as served by a data destination, as
     * ServerAnnotationValidator.isLCDSManaged checks.
     */
    private static final String MANAGED = "<annotation name=\"ServerProperties\"><item name=\"ServerType\">LCDS</item>";

    @Before
    public void start() throws Exception
    {
        // java.lang.String is not a listener, yet the tests expect deploys to succeed and Recorder
        // to receive its events.
        host = new ModelHost(folder.newFolder("store").getPath(),
                             Arrays.asList("model-listener-class=java.lang.String",
                                           "model-listener-class=ModelRulesTest$Recorder"));
    }

    @After
    public void stop()
    {
        for (String model : host.getService().list())
            host.getService().undeploy(model, true);
        host.stop();
    }

    private String deploy(String name, String model, String mode) throws Exception
    {
        // The deploy command takes any file path, so the ".xml" name makes no difference.
        File file = new File(folder.getRoot(), name + ".xml");
        Files.write(file.toPath(), model.getBytes(StandardCharsets.UTF_8));
        return host.execute("deploy " + name + " " + file.getPath() + " " + mode);
    }

    @Test
    public void updateModeIsReadFromText()
    {
        // Text is trimmed and read without regard to case; unknown text such as "drop" and null
        // both give NONE.
        assertEquals(DBUpdateMode.UPDATE, DBUpdateMode.fromString(" update "));
        assertEquals(DBUpdateMode.RECREATE, DBUpdateMode.fromString("Recreate"));
        assertEquals(DBUpdateMode.NONE, DBUpdateMode.fromString("drop"));
        assertEquals(DBUpdateMode.NONE, DBUpdateMode.fromString(null));
    }

    /**
     * With a Destination item, entity E points at another model's destination and so makes this
     * model depend on it.
     */
    private static Model model(String name, String destination)
    {
        return ModelSerializationUtil.deserializeModel("<model><entity name=\"E\" persistent=\"true\">" + MANAGED
            + (destination == null ? "" : "<item name=\"Destination\">" + destination + "</item>")
            + "</annotation><id name=\"id\" type=\"integer\"/></entity></model>", name);
    }

    @Test
    public void modelsAreScheduledAfterTheModelsTheyUse()
    {
        Model a = model("a", "b.E");
        Model b = model("b", null);
        Model c = model("c", "missing.E");
        Set<Model> models = new HashSet<Model>(Arrays.asList(a, b, c));
        // a uses b.E, so b comes first.
        assertEquals(Arrays.asList(b, a), ModelUtil.scheduleModelDeploymentByDependency(models));
        // c refers to a model not in the set, so it is not scheduled and is the only model left in
        // the set passed in.
        assertEquals(Collections.singleton(c), models);
    }

    @Test
    public void startNeedsTheDataService()
    {
        ModelDeploymentService service = new ModelDeploymentService();
        service.setId("deploy");
        // This broker has no data service registered, which initialize requires.
        service.setMessageBroker(new MessageBroker(false));
        try
        {
            service.initialize("deploy", new ConfigMap());
            fail();
        }
        catch (FiberDeployException e)
        {
            // Both the exception's number and a message naming flex.data.DataService are checked.
            assertEquals(50318, e.getNumber());
            assertTrue(e.getMessage().contains("flex.data.DataService"));
        }
    }

    /** A listener named in the configuration. */
    public static class Recorder extends AbstractModelDeploymentListener
    {
        /**
         * Static because the host creates its own instance from the class name; the list outlives
         * each test, so the test using it clears it first.
         */
        static final List<String> events = new ArrayList<String>();

        public void afterDeployModel(Model model, Map<String, Object> state)
        {
            // The state map carries the update mode under KEY_DB_UPDATE_MODE, so deploying with
            // mode none records "NONE".
            events.add("deployed " + model.getName() + " " + state.get(KEY_DB_UPDATE_MODE));
        }

        public void afterUndeployModel(Model model, Map<String, Object> state)
        {
            events.add("undeployed " + model.getName());
        }
    }

    @Test
    public void listenersAreToldAndTheModelIsStored() throws Exception
    {
        Recorder.events.clear();
        assertEquals("deployed crm", host.execute("deploy crm example/crm.fml none"));
        assertEquals("undeployed crm", host.execute("undeploy crm"));
        assertEquals(Arrays.asList("deployed crm NONE", "undeployed crm"), Recorder.events);
        try
        {
            // A blank model name is refused with a FiberDeployException of its own number.
            host.getService().deploy(" ", "<model/>", false, DBUpdateMode.NONE);
            fail();
        }
        catch (FiberDeployException e)
        {
            assertEquals(50309, e.getNumber());
        }
    }

    @Test
    public void fileStoreKeepsOneFileAModel() throws Exception
    {
        // Neither "new" nor "dir" exists yet; the constructor creates both.
        FilePersistence store = new FilePersistence(new File(folder.getRoot(), "new/dir").getPath());
        store.save("b", "<model/>", false);
        store.save("a", "<model/>", false);
        // Names come back sorted even though b was saved first.
        assertEquals(Arrays.asList("a", "b"), store.getModels());
        try
        {
            store.save("a", "<x/>", false);
            fail();
        }
        catch (PersistenceException e)
        {
            // The refused save left the first text in place.
            assertEquals("<model/>", store.load("a"));
        }
        assertTrue(store.remove("a"));
        // The second remove finds no file and reports false.
        assertFalse(store.remove("a"));
        try
        {
            store.load("a");
            fail();
        }
        catch (PersistenceException e)
        {
            // A failed load of a removed name leaves the other model listed.
            assertEquals(Collections.singletonList("b"), store.getModels());
        }
    }

    /** An assembler that keeps the configuration of each destination. */
    public static class RecordingAssembler extends AbstractAssembler
    {
        /**
         * Keyed by destination id such as "rules.Order"; static for the same reason as Recorder's
         * list.
         */
        static final Map<String, ConfigMap> configurations = new HashMap<String, ConfigMap>();

        public void initialize(String id, ConfigMap properties)
        {
            super.initialize(id, properties);
            // The map is kept as given, so the assertions see exactly the settings the deployment
            // built.
            configurations.put(id, properties);
        }
    }

    private static String setting(ConfigMap map, String path)
    {
        // A path like "network/paging/page-size" is read as the maps network and paging, then the
        // string page-size.
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1; i++)
            map = map.getPropertyAsMap(names[i], null);
        return map.getPropertyAsString(names[names.length - 1], null);
    }

    @Test
    public void destinationSettingsComeFromTheAnnotations() throws Exception
    {
        // Both entity and view destinations use the recording assembler, so the configuration of
        // each is captured.
        String assembler = "<item name=\"AssemblerClass\">ModelRulesTest$RecordingAssembler</item>"
            + "<item name=\"ViewAssemblerClass\">ModelRulesTest$RecordingAssembler</item>";
        assertEquals("deployed rules", deploy("rules", "<model>" + DMS + DIALECT + assembler + "</annotation>"
            + "<entity name=\"Order\" persistent=\"true\">" + MANAGED + "</annotation><annotation name=\"DMS\">"
            + "<item name=\"paging-enabled\">true</item><item name=\"reconnect-fetch\">INSTANCE</item>"
            + "<item name=\"read-security-constraint-ref\">admins</item><item name=\"dynamic-sizing\">true</item>"
            + "<item name=\"update-conflict-mode\">NONE</item></annotation><id name=\"id\" type=\"integer\"/>"
            + "<property name=\"lines\" type=\"Line[]\" mapped-by=\"order\" optional=\"true\"/>"
            + "<filter name=\"big\" criteria=\"id &gt; 10\"/></entity>"
            + "<entity name=\"Line\" persistent=\"true\">" + MANAGED + "</annotation><id name=\"id\" type=\"integer\"/>"
            + "<property name=\"order\" type=\"Order\"><annotation name=\"DMS\"><item name=\"lazy\">false</item>"
            + "</annotation></property></entity>"
            + "<view name=\"Orders\">" + MANAGED + "</annotation><source name=\"o\" type=\"Order\"/>"
            + "<id name=\"id\" value=\"o.id\"/></view></model>", "none"));

        ConfigMap order = RecordingAssembler.configurations.get("rules.Order");
        // Paging is enabled without a size, and the configuration carries a page size of 10.
        assertEquals("10", setting(order, "network/paging/page-size"));
        assertEquals("INSTANCE", setting(order, "network/reconnect/fetch"));
        assertEquals("admins", setting(order, "server/read-security-constraint/ref"));
        assertEquals("NONE", setting(order, "server/update-conflict-mode"));
        assertEquals("true", setting(order, "dynamic-sizing"));
        assertEquals("id", setting(order, "metadata/identity/property"));
        // lines is an optional collection mapped by Line's order, and its one-to-many metadata
        // comes out read-only and lazy.
        assertEquals("true", setting(order, "metadata/one-to-many/read-only"));
        assertEquals("true", setting(order, "metadata/one-to-many/lazy"));
        // The view Orders has Order as its source, so Order's destination lists rules.Orders as a
        // dependency.
        assertEquals("rules.Orders", setting(order, "metadata/dependency"));
        // The lazy item on Line's order property sets many-to-one lazy to false.
        assertEquals("false", setting(RecordingAssembler.configurations.get("rules.Line"), "metadata/many-to-one/lazy"));
        // The view has no constraint of its own and carries the admins read constraint of its
        // Order source.
        assertEquals("admins", setting(RecordingAssembler.configurations.get("rules.Orders"),
                                       "server/read-security-constraint/ref"));

        assertEquals("rules.Order", setting(order, "server/hibernate-entity"));
        assertEquals(new HashSet<Object>(Arrays.asList("rules.Order", "rules.Line")),
                     new HashSet<Object>(order.getPropertyAsMap("server", null).getPropertyAsList("annotated-class", null)));
        // The internal Hibernate configuration name joins the model name and the connection URL
        // with a dot.
        assertEquals("rules.jdbc:hsqldb:mem:rules", setting(order, "server/internal-hibernate-config/internal-hibernate-config-name"));
        assertEquals("sa", setting(order, "server/internal-hibernate-config/hibernate.connection.username"));
        assertEquals("true", setting(order, "server/fill-configuration/allow-hql-queries"));
        List<?> pageQueries = order.getPropertyAsMap("server", null).getPropertyAsMap("fill-configuration", null)
            .getPropertyAsList("page-queries-from-database", null);
        // Two page queries are expected; the second counts the rows matching the filter big, built
        // from its criteria "id > 10" and the entity's qualified name.
        assertEquals(2, pageQueries.size());
        assertEquals("select count(*) from rules.Order where id > 10", ((ConfigMap) pageQueries.get(1)).getPropertyAsString("query", null));
    }

    @Test
    public void validatorsFailModelsThatBreakTheirRules() throws Exception
    {
        String entity = "<entity name=\"A\" persistent=\"true\">" + MANAGED + "</annotation><id name=\"id\" type=\"integer\"/>";
        // Each deploy breaks one rule and checks its message: an opaque property, a reference to a
        // non-LCDS entity, a managed non-persistent entity, a view without an id, and a service
        // with conflicting destination settings.
        assertTrue(deploy("m1", "<model>" + entity + "<property name=\"o\" type=\"opaque\"/></entity></model>", "none")
            .contains("has a property of type opaque"));
        assertTrue(deploy("m2", "<model>" + entity + "<property name=\"b\" type=\"B\"/></entity><entity name=\"B\" "
            + "persistent=\"true\"><id name=\"id\" type=\"integer\"/></entity></model>", "none").contains("checkNonLCDS"));
        assertTrue(deploy("m3", "<model><entity name=\"N\">" + MANAGED + "</annotation><property name=\"p\" type=\"string\"/>"
            + "</entity></model>", "none").contains("not a persistent entity"));
        assertTrue(deploy("m4", "<model>" + entity + "</entity><view name=\"V\">" + MANAGED + "</annotation>"
            + "<source name=\"a\" type=\"A\"/><property name=\"x\" value=\"a.id\"/></view></model>", "none")
            .contains("View V has no id property"));
        assertTrue(deploy("m5", "<model><service name=\"S\"><annotation name=\"DMS\"><item name=\"ManagedRemotingService\">"
            + "true</item></annotation><annotation name=\"DestinationInfo\"><item name=\"create-destination\">true</item>"
            + "</annotation></service></model>", "none").contains("Service S"));
        // None of the failed models stays deployed.
        assertEquals("[]", host.execute("list"));
    }

    @Test
    public void aLoadedClassIsReusedOnlyWhenUnchanged() throws Exception
    {
        String crm = new String(Files.readAllBytes(new File("example/crm.fml").toPath()), StandardCharsets.UTF_8);
        assertEquals("deployed crm", deploy("crm", crm, "recreate"));
        host.execute("undeploy crm");
        // After crm has been deployed once, the same model with Project's length changed from 80
        // to 90 cannot be generated.
        assertTrue(deploy("crm", crm.replace("length=\"80\"", "length=\"90\""), "none")
            .contains("The class crm.Project cannot be generated"));
        // The unchanged text deploys again under the same name.
        assertEquals("deployed crm", deploy("crm", crm, "none"));
        // A 61-character name exceeds the name column's length of 60 and fails the [name] rule.
        assertTrue(host.execute("create crm.Employee name=" + String.join("", Collections.nCopies(61, "x"))).contains("[name]"));
    }

    @Test
    public void dynamicSizingCountsNothing() throws Exception
    {
        deploy("sizing", "<model>" + DMS + DIALECT + "</annotation><entity name=\"S\" persistent=\"true\">" + MANAGED
            + "</annotation><annotation name=\"DMS\"><item name=\"dynamic-sizing\">true</item></annotation>"
            + "<id name=\"id\" type=\"integer\"/></entity></model>", "recreate");
        // With dynamic-sizing on, count answers -1 instead of counting.
        assertEquals("-1", host.execute("count sizing.S"));
    }

    @Test
    public void introspectionMatchesTablesWithoutSchemaOrCase() throws Exception
    {
        host.execute("deploy crm example/crm.fml none");
        String model = "<model>" + DMS.replace("mem:rules", "mem:crm") + DIALECT + "</annotation>"
            + "<entity name=\"Worker\" persistent=\"true\">" + MANAGED + "</annotation><annotation name=\"DMS\">"
            + "<item name=\"Table\">PUBLIC.employee</item></annotation><id name=\"id\" type=\"integer\"/></entity>"
            + "<entity name=\"Team\" persistent=\"true\">" + MANAGED + "</annotation><annotation name=\"DMS\">"
            + "<item name=\"Table\">Departments</item></annotation><id name=\"id\" type=\"integer\"/></entity></model>";
        // Introspection is called on the service directly and returns the model text.
        String introspected = host.getService().getModelByIntrospection(model);
        // PUBLIC.employee matches crm's Employee table although it carries a schema and differs in
        // case.
        assertTrue(introspected, introspected.contains("<item name=\"Destination\">crm.Employee</item>"));
        // The matched entity no longer appears under its own name Worker.
        assertFalse(introspected.contains("<entity name=\"Worker\""));
        // Team's table Departments matches nothing deployed, so Team stays an entity of its own.
        assertTrue(introspected.contains("<entity name=\"Team\""));
    }

    @Test
    public void badFillArgumentsAreRefused()
    {
        host.execute("deploy crm example/crm.fml recreate");
        // Argument errors are named precisely: a missing named parameter, too many positional
        // arguments, arguments to getAll, and a null argument list; views check their filters the
        // same way.
        assertTrue(host.execute("fill crm.Employee earning low=10").contains("parameter dept of filter earning"));
        assertTrue(host.execute("fill crm.Employee earning 1 a b").contains("3 argument(s) were given to filter earning"));
        assertTrue(host.execute("fill crm.Employee getAll x").contains("arguments only to a filter that takes them"));
        assertTrue(host.execute("fill crm.Employee earning null").contains("needs the arguments [low, dept]"));
        assertTrue(host.execute("fill crm.Staff inDepartment a b").contains("2 argument(s) were given to filter inDepartment"));
        assertTrue(host.execute("count crm.Staff getAll x").contains("arguments only to a filter that takes them"));
    }

    @Test
    public void destinationErrorsNameTheModelAndTheCause() throws Exception
    {
        // The %s slot inside the DMS annotation takes the dialect or nothing; B's join column
        // refers to a column named nothing, which A does not have.
        String model = "<model>" + DMS + "%s</annotation><entity name=\"A\" persistent=\"true\">" + MANAGED
            + "</annotation><id name=\"id\" type=\"integer\"/></entity><entity name=\"B\" persistent=\"true\">" + MANAGED
            + "</annotation><id name=\"id\" type=\"integer\"/><property name=\"a\" type=\"A\"><annotation name=\"DMS\">"
            + "<item name=\"JoinColumn\">a_id</item><item name=\"JoinColumnReferencedNames\">nothing</item>"
            + "</annotation></property></entity></model>";
        // Without a dialect the error says so and names the model.
        assertTrue(deploy("nodialect", String.format(model, ""), "none")
            .startsWith("error: The model nodialect names no hibernate.dialect"));
        // With a dialect the model gets further and fails while its destinations are created, and
        // the error again names the model.
        assertTrue(deploy("dialect", String.format(model, DIALECT), "none")
            .startsWith("error: The destinations of model dialect cannot be created"));
        assertEquals("[]", host.execute("list"));
    }
}
