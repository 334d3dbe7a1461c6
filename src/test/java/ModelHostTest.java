/*
 * Exercises the example host end to end: each test builds a ModelHost over a fresh temporary
 * store, drives it with text commands through execute, and checks the returned strings together
 * with the Flex destinations, generated classes, store files and database they leave behind. Most
 * tests deploy the sample example/crm.fml, often with one fragment of it replaced and written to a
 * temporary file by deployCrm(part, replacement). Tests that need a second model introspect the HR
 * text against the deployed crm and deploy the result as acme, which makes acme depend on crm. The
 * @After method undeploys whatever is still listed before stopping the host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import fiber.core.api.Model;
import fiber.core.api.type.MethodType;
import fiber.data.services.ModelSerializationUtil;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.PropertySpecifier;
import flex.data.assemblers.Assembler;
import flex.messaging.FlexContext;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.IdClass;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, run from the example host's commands on the sample model example/crm.fml.
 */
public class ModelHostTest
{
    /**
     * Supplies both the store directory and the scratch files that modified models are written to;
     * JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ModelHost host;
    private File store;

    @Before
    public void start() throws Exception
    {
        // Kept as a field so tests can inspect the store files directly and restart a host over
        // the same directory.
        store = folder.newFolder("store");
        // The two security-constraint entries define admins and readers, which deployed models
        // refer to through security-constraint-ref items.
        host = new ModelHost(store.getPath(), Arrays.asList("security-constraint=admins", "security-constraint=readers"));
    }

    @After
    public void stop()
    {
        // Undeploys each model still listed, passing true, before stopping the host, so each test
        // begins with nothing deployed.
        for (String model : host.getService().list())
            host.getService().undeploy(model, true);
        host.stop();
    }

    private String run(String command)
    {
        return host.execute(command);
    }

    private String deployCrm()
    {
        return run("deploy crm example/crm.fml recreate");
    }

    /** Deploys crm with one part of the sample replaced. */
    private String deployCrm(String part, String replacement) throws Exception
    {
        // String.replace substitutes every occurrence, so the part given should occur only once in
        // the sample for the change to land where intended.
        return run("deploy crm " + file("crm.fml", read("example/crm.fml").replace(part, replacement)) + " recreate");
    }

    private String file(String name, String text) throws Exception
    {
        // Writing to a fixed name overwrites the file of an earlier call with the same name, which
        // tests rely on when they reuse "hr.fml" or "acme.fml".
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
    }

    /** A model whose entity Employee maps to the table of crm.Employee, with a view over it. */
    private static final String HR = "<model><annotation name=\"DMS\">"
        + "<item name=\"hibernate.connection.url\">jdbc:hsqldb:mem:crm</item>"
        + "<item name=\"hibernate.connection.driver_class\">org.hsqldb.jdbc.JDBCDriver</item>"
        + "<item name=\"hibernate.connection.username\">sa</item>"
        + "<item name=\"hibernate.dialect\">org.hibernate.dialect.HSQLDialect</item></annotation>"
        + "<entity name=\"Employee\" persistent=\"true\"><annotation name=\"ServerProperties\">"
        + "<item name=\"ServerType\">LCDS</item></annotation><id name=\"id\" type=\"integer\"/></entity>"
        + "<view name=\"Payroll\" order=\"salary desc\"><annotation name=\"ServerProperties\">"
        + "<item name=\"ServerType\">LCDS</item></annotation><source name=\"e\" type=\"Employee\"/>"
        + "<id name=\"id\" value=\"e.id\"/><property name=\"salary\" value=\"e.salary\"/></view></model>";

    /** Introspects HR against the deployed crm and deploys the result as acme. */
    private String deployAcme() throws Exception
    {
        // The assertion proves HR's Employee was matched to the deployed crm.Employee table and so
        // points at that destination instead of defining its own.
        String introspected = run("introspect " + file("hr.fml", HR));
        assertTrue(introspected, introspected.contains("<item name=\"Destination\">crm.Employee</item>"));
        // Mode none is used because the table already exists in crm's in-memory database.
        return run("deploy acme " + file("acme.fml", introspected) + " none");
    }

    @Test
    public void startDeploysStoredModelsInDependencyOrder() throws Exception
    {
        // acme is deployed after crm because its Employee refers to the crm.Employee destination.
        deployCrm();
        assertEquals("deployed acme", deployAcme());
        host.stop();
        // A truncated model file is placed in the store between runs; the restarted host is
        // expected to skip it, since "bad" is absent from the list.
        Files.write(new File(store, "bad.fml").toPath(), "<model><entity".getBytes(StandardCharsets.UTF_8));
        // The new host's configuration names java.lang.String as a listener class, and the test
        // still expects the stored models to come back.
        host = new ModelHost(store.getPath(), Arrays.asList("model-listener-class=java.lang.String"));
        assertEquals("[acme, crm]", run("list"));
        // acme.Payroll exists only if crm was deployed first at start, because acme cannot be
        // deployed while crm is missing.
        assertTrue(run("destinations acme").startsWith("acme.Payroll"));
    }

    @Test
    public void deployCreatesDestinationsSchemaAndStoreEntry() throws Exception
    {
        // The inserted annotation lands on Project, whose id is "code", so only crm.Project gets
        // security=admins.
        assertEquals("deployed crm", deployCrm("<id name=\"code\"",
            "<annotation name=\"DMS\"><item name=\"security-constraint-ref\">admins</item></annotation><id name=\"code\""));
        // The listing is passed through sorted so the comparison holds whatever order the
        // destinations come out in.
        assertEquals("crm.Department data item=crm.Department\ncrm.Employee data item=crm.Employee\n"
            + "crm.Math remoting source=java.lang.Math scope=application channels=[my-amf] methods=[max]\n"
            + "crm.Project data item=crm.Project security=admins\ncrm.Staff data item=crm.Staff",
            sorted(run("destinations crm")));
        assertTrue(new File(store, "crm.fml").isFile());
        // The broker's deserialization validator must accept the generated class crm.Staff, or
        // clients could not send it.
        ClassDeserializationValidator filter =
            (ClassDeserializationValidator) FlexContext.getMessageBroker().getDeserializationValidator();
        assertTrue(filter.validateCreation(Class.forName("crm.Staff")));
        assertEquals("0", run("count crm.Employee"));
        // Deploying an already deployed name without recreate is refused.
        assertTrue(run("deploy crm example/crm.fml").contains("already deployed"));
        // Three failure classes, each with its own message: unparsable XML, a property of unknown
        // type, and a managed entity with no id.
        assertTrue(run("deploy bad " + file("bad.fml", "<model><entity")).contains("cannot be read"));
        assertTrue(run("deploy bad " + file("bad.fml", "<model><entity name=\"A\" persistent=\"true\">"
            + "<property name=\"b\" type=\"Nothing\"/></entity></model>")).contains("is not valid"));
        assertTrue(run("deploy bad " + file("bad.fml", "<model><entity name=\"A\" persistent=\"true\"><annotation "
            + "name=\"ServerProperties\"><item name=\"ServerType\">LCDS</item></annotation>"
            + "<property name=\"b\" type=\"string\"/></entity></model>")).contains("No identifier specified"));
        // A name containing a slash is its own model, separate from crm, and a repeat deploy of it
        // is refused like any other.
        assertEquals("deployed sales/crm", run("deploy sales/crm example/crm.fml"));
        assertTrue(run("deploy sales/crm example/crm.fml").contains("already deployed"));
    }

    private static String sorted(String lines)
    {
        // Arrays.asList gives a fixed-size list, but sorting only sets elements, which that list
        // allows.
        List<String> list = Arrays.asList(lines.split("\n"));
        Collections.sort(list);
        return String.join("\n", list);
    }

    @Test
    public void redeployReplacesTheDestinations()
    {
        deployCrm();
        // Held so the destination after redeploy can be compared by identity.
        DataDestination before = DataDestination.getDataDestination("crm.Employee");
        assertEquals("deployed crm", run("redeploy crm example/crm.fml update"));
        // redeploy must register a new DataDestination object, not keep the old one.
        assertNotSame(before, DataDestination.getDataDestination("crm.Employee"));
        assertEquals("0", run("count crm.Employee"));
    }

    @Test
    public void restoreDeploysAStoredModel() throws Exception
    {
        // Puts the sample into the store directly, so restore has to find it by name without a
        // prior deploy.
        Files.copy(new File("example/crm.fml").toPath(), new File(store, "crm.fml").toPath());
        assertEquals("deployed crm", run("restore crm recreate"));
        assertEquals("0", run("count crm.Employee"));
    }

    @Test
    public void undeployRemovesModelDestinationsAndStoreEntry()
    {
        deployCrm();
        assertEquals("undeployed crm", run("undeploy crm"));
        // After undeploy the model is gone from the host, its store file is deleted and its
        // destinations no longer answer fills.
        assertEquals("false", run("deployed crm"));
        assertFalse(new File(store, "crm.fml").exists());
        assertTrue(run("fill crm.Employee").contains("no destination"));
        // A plain undeploy of an unknown model reports an error, while the force option reports
        // success anyway.
        assertTrue(run("undeploy crm").contains("not deployed"));
        assertEquals("undeployed crm", run("undeploy crm force"));
    }

    @Test
    public void listsAndFindsDeployedModels()
    {
        deployCrm();
        assertEquals("[crm]", run("list"));
        assertEquals("true", run("deployed crm"));
        assertEquals("crm", host.getService().getModel("crm").getName());
    }

    @Test
    public void ddlOfADeployedModel()
    {
        deployCrm();
        String create = run("ddl crm create");
        // The join table shows that Employee's projects collection is generated as a many-to-many.
        assertTrue(create, create.contains("create table Employee_Project"));
        assertTrue(run("ddl crm drop").startsWith("alter table"));
        assertTrue(run("ddl crm all").endsWith(create.substring(create.lastIndexOf(';') + 1)));
        // ddl on an unknown model reports it as not deployed instead of failing.
        assertTrue(run("ddl nothing").contains("not deployed"));
    }

    @Test
    public void dependentsAndIntrospection() throws Exception
    {
        deployCrm();
        // Two employees are created before acme exists so that the acme view over the shared table
        // has rows to show.
        run("create crm.Employee name=Ann salary=100");
        run("create crm.Employee name=Bob salary=300");
        assertEquals("deployed acme", deployAcme());
        assertEquals("[acme]", run("dependents crm"));
        // Payroll orders by "salary desc", so Bob (id 2, salary 300) comes before Ann (id 1,
        // salary 100); salaries print with two decimals.
        assertEquals("{id=2, salary=300.00}\n{id=1, salary=100.00}\n2 item(s)", run("fill acme.Payroll"));
        assertTrue(run("dependents other").contains("not deployed"));
    }

    @Test
    public void introspectedEntityMustBeDeployedAndMatch() throws Exception
    {
        deployCrm();
        // Captured while crm is deployed, so this text maps Employee onto crm.Employee.
        String introspected = run("introspect " + file("hr.fml", HR));
        run("undeploy crm");
        // A crm whose Staff view names a missing assembler class fails, and the error names that
        // class; crm then stays undeployed for the next two steps.
        assertTrue(deployCrm("<view name=\"Staff\" order=\"name\">", "<view name=\"Staff\" order=\"name\"><annotation "
            + "name=\"DMS\"><item name=\"AssemblerClass\">no.Such</item></annotation>").contains("no.Such"));
        // With crm gone, introspection no longer finds crm.Employee to map onto.
        assertFalse(run("introspect " + file("hr.fml", HR)).contains("crm.Employee"));
        // The earlier introspected acme is refused while the model it depends on is absent.
        assertTrue(run("deploy acme " + file("acme.fml", introspected)).contains("not deployed"));
        deployCrm();
        // Changing salary from decimal to double makes acme's Employee differ from crm's, so
        // deploy reports a mismatch.
        String changed = introspected.replace("<property name=\"salary\" type=\"decimal\"", "<property name=\"salary\" type=\"double\"");
        assertTrue(run("deploy acme " + file("acme.fml", changed)).contains("does not match"));
    }

    @Test
    public void entityFillsCountsAndGets()
    {
        deployCrm();
        run("create crm.Department name=Sales");
        run("create crm.Employee name=Ann salary=100 department=1");
        run("create crm.Employee name=Bob salary=50");
        assertTrue(run("fill crm.Employee").endsWith("2 item(s)"));
        // byName takes a LIKE-style pattern; "A%" matches Ann only.
        assertTrue(run("fill crm.Employee byName A%").endsWith("1 item(s)"));
        // earning's named arguments: Ann has salary 100 and is in Sales, Bob has salary 50 and no
        // department, so only Ann matches.
        assertTrue(run("fill crm.Employee earning low=10 dept=Sales").contains("name=Ann"));
        // The same filter with positional arguments in declaration order (low, dept).
        assertTrue(run("fill crm.Employee earning 10 Sales").endsWith("1 item(s)"));
        // page takes a start index and a count: start 1, count 5 over two employees yields only
        // the second, Bob (id 2).
        assertEquals("{department=null, id=2, name=Bob, projects=0 item(s), salary=50.00, version=0}\n"
            + "1 item(s), useFillPage=true", run("page crm.Employee 1 5"));
        assertEquals("2", run("count crm.Employee"));
        assertTrue(run("get crm.Employee id=1").contains("name=Ann"));
        // With dept left out, the error names the missing parameter.
        assertTrue(run("fill crm.Employee earning low=10").contains("dept"));
    }

    @Test
    public void entityCreatesUpdatesAndDeletesValidatedItems()
    {
        deployCrm();
        // Each failing rule is named in brackets: a missing name gives [name], a negative salary
        // gives [positiveSalary].
        assertTrue(run("create crm.Employee salary=5").contains("[name]"));
        assertTrue(run("create crm.Employee name=Ann salary=-1").contains("[positiveSalary]"));
        // Omitting salary stores 0.
        assertTrue(run("create crm.Employee name=Ann").contains("salary=0"));
        // A successful update raises version from 0 to 1.
        assertTrue(run("update crm.Employee id=1 name=Anna").contains("name=Anna, projects=0 item(s), salary=0.00, version=1"));
        assertTrue(run("update crm.Employee id=1 salary=-2").contains("not valid"));
        // After the delete the count is back to 0, so it reached the database.
        assertTrue(run("delete crm.Employee id=1").startsWith("deleted"));
        assertEquals("0", run("count crm.Employee"));
    }

    @Test
    public void entityAnswersRefreshFill()
    {
        deployCrm();
        // This fill is remembered, and later changes report the refreshFill result for its
        // parameters [byName, A%].
        run("fill crm.Employee byName A%");
        // Three cases for that fill: Ann created and matching A%, Ann updated but still matching,
        // then renamed to Bob so no longer matching; each reports its own result number.
        assertTrue(run("create crm.Employee name=Ann salary=1").endsWith("refreshFill [byName, A%]: 1"));
        assertTrue(run("update crm.Employee id=1 salary=2").endsWith("refreshFill [byName, A%]: 0"));
        assertTrue(run("update crm.Employee id=1 name=Bob").endsWith("refreshFill [byName, A%]: 3"));
    }

    @Test
    public void entityServesCollectionProperties()
    {
        deployCrm();
        run("create crm.Department name=Sales");
        run("create crm.Employee name=Ann salary=1 department=1");
        run("create crm.Project code=P1 title=Apollo");
        run("create crm.Project code=P2 title=Gemini");
        // Adding P1 and then P2 to employee 1's projects leaves two entries; removing P1 leaves
        // one.
        run("collection crm.Employee projects add id=1 code=P1");
        assertEquals("projects of {id=1}: 2 item(s)", run("collection crm.Employee projects add id=1 code=P2"));
        assertEquals("projects of {id=1}: 1 item(s)", run("collection crm.Employee projects remove id=1 code=P1"));
        assertEquals("employees of {id=1}: 1 item(s)", run("collection crm.Department employees remove id=1 id=1"));
    }

    @Test
    public void viewFillsCountsAndGets() throws Exception
    {
        // pool_size 1 limits Hibernate to one pooled connection, which keeps the session count
        // below predictable.
        deployCrm("<annotation name=\"DMS\">", "<annotation name=\"DMS\"><item name=\"hibernate.connection.pool_size\">1</item>");
        run("create crm.Department name=Sales");
        run("create crm.Employee name=Bob salary=1 department=1");
        run("create crm.Employee name=Ann salary=1");
        run("create crm.Project code=P1 title=Apollo");
        run("collection crm.Employee projects add id=1 code=P1");
        // Staff orders by name, so start 0 and count 1 yields Ann (id 2) before Bob.
        assertEquals("{department=null, id=2, name=Ann, projects=0 item(s)}\n1 item(s), useFillPage=true",
                     run("page crm.Staff 0 1"));
        assertEquals("{department=Sales, id=1, name=Bob, projects=1 item(s)}\n1 item(s)",
                     run("fill crm.Staff inDepartment Sales"));
        assertEquals("2", run("count crm.Staff"));
        assertEquals("{department=Sales, id=1, name=Bob, projects=1 item(s)}", run("get crm.Staff id=1"));
        DataDestination staff = DataDestination.getDataDestination("crm.Staff");
        // Fetched straight through the assembler with INCLUDE_IDENTITY_ONLY, so only the id is
        // filled in and name stays null.
        Object idOnly = ((Assembler) staff.getFactoryInstance().lookup()).getItem(Collections.singletonMap("id", 1),
            new PropertySpecifier(staff, PropertySpecifier.INCLUDE_IDENTITY_ONLY, null));
        assertEquals(null, DataService.getPropertyOnClientObject(idOnly, "name"));
        assertEquals(1, DataService.getPropertyOnClientObject(idOnly, "id"));
        // The pool keeps one idle connection, so a Hibernate session left open shows as one more.
        int sessions = databaseSessions();
        // Both calls lack the argument inDepartment needs and fail; the counts before and after
        // must match, so a failed call must not leave its Hibernate session open.
        assertTrue(run("count crm.Staff inDepartment").contains("is missing"));
        assertTrue(run("fill crm.Staff inDepartment").contains("is missing"));
        run("count crm.Staff");
        assertEquals(sessions, databaseSessions());
    }

    /** The open sessions of the sample model's database. */
    private static int databaseSessions() throws Exception
    {
        // The test's own connection is itself a session, counted in both calls, so it cancels out
        // in the comparison.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:crm", "sa", "");
             ResultSet result = connection.createStatement().executeQuery("select count(*) from information_schema.system_sessions"))
        {
            result.next();
            return result.getInt(1);
        }
    }

    @Test
    public void serviceBecomesRemotingDestination() throws Exception
    {
        // Turns the max function's self-closing element into one carrying a DestinationInfo
        // annotation, leaving min alone.
        deployCrm("return-type=\"integer\"/>\n    <function name=\"min\"", "return-type=\"integer\"><annotation "
            + "name=\"DestinationInfo\"><item name=\"security-constraint-ref\">readers</item></annotation></function>"
            + "\n    <function name=\"min\"");
        // The per-method constraint shows on the remoting destination as max(security=readers).
        assertTrue(run("destinations crm").contains("crm.Math remoting source=java.lang.Math scope=application"
            + " channels=[my-amf] methods=[max(security=readers)]"));
    }

    @Test
    public void modelTurnsIntoTextAndBack() throws Exception
    {
        Model model = ModelSerializationUtil.deserializeModel(read("example/crm.fml"), "crm");
        // Serializing a model read back from serialized text must give the same text again.
        String text = ModelSerializationUtil.serializeModel(model);
        assertEquals(text, ModelSerializationUtil.serializeModel(ModelSerializationUtil.deserializeModel(text, "crm")));
        // The criteria's comparison and logical operators are escaped inside the attribute.
        assertTrue(text.contains("criteria=\"salary &gt;= low &amp;&amp; department.name == dept\""));
        MethodType earning = model.getEntity("Employee").getFilter("earning").getSignature();
        // The filter's signature keeps parameter order low, dept with types decimal and string.
        assertEquals(Arrays.asList("low", "dept"), earning.getParameterNames());
        assertEquals("decimal", earning.getParameterTypes().get(0).getExpression());
        assertEquals("string", earning.getParameterTypes().get(1).getExpression());
    }

    @Test
    public void generatedClassesCarryTheirAnnotations() throws Exception
    {
        File classes = folder.newFolder("classes");
        // The copy writes classes to the temporary folder, uses its own in-memory database gen so
        // it does not share tables with crm, and inserts an Assignment entity with two ids before
        // the first view.
        String model = read("example/crm.fml").replace("<annotation name=\"DMS\">",
            "<annotation name=\"DMS\"><item name=\"JavaClassDirectory\">" + classes.getPath() + "</item>")
            .replace("jdbc:hsqldb:mem:crm", "jdbc:hsqldb:mem:gen").replace("<view ", "<entity name=\"Assignment\" "
            + "persistent=\"true\"><annotation name=\"ServerProperties\"><item name=\"ServerType\">LCDS</item>"
            + "</annotation><id name=\"employee\" type=\"Employee\"/><id name=\"project\" type=\"Project\"/></entity><view ");
        assertEquals("deployed gen", run("deploy gen " + file("gen.fml", model) + " recreate"));
        Class<?> employee = Class.forName("gen.Employee");
        // The length of the name column in the sample becomes @Column(length = 60) on the
        // generated getter.
        assertEquals(60, employee.getMethod("getName").getAnnotation(Column.class).length());
        assertTrue(employee.getMethod("getProjects").isAnnotationPresent(ManyToMany.class));
        // Department's employees collection is the inverse side, mapped by Employee's department
        // property.
        assertEquals("department", Class.forName("gen.Department").getMethod("getEmployees")
            .getAnnotation(OneToMany.class).mappedBy());
        Class<?> staff = Class.forName("gen.Staff");
        // getConstructor throws when no such constructor exists, so this line alone checks that
        // Staff has an (Integer, String, String) constructor.
        staff.getConstructor(Integer.class, String.class, String.class);
        // Two ids on Assignment produce a separate AssignmentId class named in @IdClass.
        assertEquals(Class.forName("gen.AssignmentId"), Class.forName("gen.Assignment").getAnnotation(IdClass.class).value());
        run("create gen.Employee name=Ann");
        run("create gen.Project code=P1 title=Apollo");
        // The item names both the referenced objects and their key columns employee_id and
        // project_code.
        run("create gen.Assignment employee=1 project=P1 employee_id=1 project_code=P1");
        assertTrue(run("get gen.Assignment employee_id=1 project_code=P1").contains("project_code=P1"));
        // The classes were written to the directory named by JavaClassDirectory.
        assertTrue(new File(classes, "Employee.class").isFile());
    }
}
