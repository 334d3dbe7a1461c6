/*
 * The example host: it does the part of the messaging server that loads the model deployment
 * service, and reads commands from standard input. The data-management server it hands the
 * service is the stand-in in stubs/flex/data.
 */

import fiber.core.api.entity.Filter;
import fiber.core.api.type.StructuredType;
import fiber.core.api.type.Type;
import fiber.data.assemblers.EntityAssembler;
import fiber.data.assemblers.ViewAssembler;
import fiber.data.services.ModelDeploymentService;
import fiber.data.services.ModelDeploymentService.DBUpdateMode;
import fiber.data.services.ModelDeploymentService.DDLStyle;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.assemblers.Assembler;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.config.SecuritySettings;
import flex.messaging.log.ConsoleTarget;
import flex.messaging.log.Log;
import flex.messaging.log.LogEvent;
import flex.messaging.security.LoginManager;
import flex.messaging.util.RedeployManager;
import flex.messaging.services.RemotingService;
import flex.messaging.services.remoting.RemotingDestination;
import flex.messaging.services.remoting.adapters.JavaAdapter;
import flex.messaging.services.remoting.adapters.RemotingMethod;
import flex.messaging.validators.ClassDeserializationValidator;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts a message broker with a data service and a remoting service, deploys models through the
 * model deployment service, and turns each text command into a call on that service or on a
 * destination's assembler, returning the result as text.
 */
public class ModelHost
{
    /**
     * Owns the data and remoting services; it is started at the end of the constructor and stopped
     * by stop().
     */
    private final MessageBroker broker;
    /**
     * Where the data destinations of deployed models are looked up by id for fill, get, create,
     * update, delete and collection commands.
     */
    private final DataService dataService;
    private final ModelDeploymentService service;
    /** the fills run on each destination */
    private final Map<String, List<List<Object>>> fills = new HashMap<String, List<List<Object>>>();

    /**
     * The store directory becomes the service's persistence directory; each setting must be
     * key=value, and one without '=' makes substring throw before anything starts.
     */
    public ModelHost(String storeDirectory, List<String> settings)
    {
        broker = new MessageBroker(false);
        broker.setLoginManager(new LoginManager());
        broker.setRedeployManager(new RedeployManager());
        broker.setSecuritySettings(new SecuritySettings());
        // Made the current thread's broker before the services are built, so FlexContext lookups
        // on this thread during setup and later commands find it.
        FlexContext.setThreadLocalMessageBroker(broker);
        // The endpoint id "my-amf" is the channel the remoting service takes as its default below.
        broker.createEndpoint("my-amf", "http://localhost/messagebroker/amf", "flex.messaging.endpoints.AMFEndpoint");
        dataService = new DataService();
        dataService.setId("data-service");
        broker.addService(dataService);
        RemotingService remotingService = new RemotingService();
        remotingService.setId("remoting-service");
        remotingService.addDefaultChannel("my-amf");
        broker.addService(remotingService);
        broker.setDeserializationValidator(new ClassDeserializationValidator());

        ConfigMap configuration = new ConfigMap();
        configuration.addProperty(ModelDeploymentService.MODEL_PERSISTENCE_DIRECTORY, storeDirectory);
        for (String setting : settings)
        {
            int eq = setting.indexOf('=');
            String key = setting.substring(0, eq);
            String value = setting.substring(eq + 1);
            // A security-constraint setting goes to the broker's security settings, not to the
            // service configuration, so each such setting adds one more constraint.
            if (key.equals("security-constraint"))
                broker.getSecuritySettings().addConstraint(new SecurityConstraint(value));
            else
                configuration.addProperty(key, value);
        }
        // The broker must be set before initialize, and the broker is started only once the
        // service is initialized with the full configuration.
        service = new ModelDeploymentService();
        service.setId("model-deploy-service");
        service.setMessageBroker(broker);
        service.initialize("model-deploy-service", configuration);
        broker.start();
    }

    public static void main(String[] args) throws Exception
    {
        // args[0] is the store directory; every later argument is passed on as a key=value
        // setting.
        if (args.length < 1)
        {
            System.out.println("usage: ModelHost <model store directory> [key=value ...]");
            return;
        }
        // Only the model and data service log categories reach the console, at INFO and above.
        Log.createLog();
        ConsoleTarget target = new ConsoleTarget();
        target.setLevel(LogEvent.INFO);
        target.addFilter("Model.*");
        target.addFilter("Service.Data.*");
        Log.addTarget(target);

        ModelHost host = new ModelHost(args[0], Arrays.asList(args).subList(1, args.length));
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Reading ends at end of input or at a quit line; either way stop() runs. A command's
        // exceptions are caught in execute, so one failed command does not end the loop.
        while ((line = in.readLine()) != null)
        {
            line = line.trim();
            // Blank lines and lines starting with '#' are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.equals("quit"))
                break;
            System.out.println("> " + line);
            System.out.println(host.execute(line));
        }
        host.stop();
    }

    public ModelDeploymentService getService()
    {
        return service;
    }

    public void stop()
    {
        broker.stop();
    }

    /**
     * Runs one command and returns what it gives, or the error message.
     */
    public String execute(String line)
    {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove(0)
        // would throw on it. An empty line yields a single empty word, which run reports as an
        // unknown command.
        List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split("\\s+")));
        String command = words.remove(0);
        try
        {
            return run(command, words);
        }
        catch (RuntimeException e)
        {
            return "error: " + e.getMessage();
        }
        catch (Exception e)
        {
            return "error: " + e;
        }
    }

    private String run(String command, List<String> args) throws Exception
    {
        // Arguments are positional. For example, "page Emp 0 10 byDept 3" fills destination Emp
        // from item 0, ten items, with filter byDept and argument 3.
        switch (command)
        {
            case "deploy":
            case "redeploy":
                // Expects a model name, a model file path and an optional update mode; only
                // redeploy passes true for the redeploy flag.
                service.deploy(args.get(0), read(args.get(1)), command.equals("redeploy"), mode(args, 2));
                return "deployed " + args.get(0);
            case "restore":
                // The current deployed state is passed as the second argument, and the state is
                // read again afterwards to report whether the model came back.
                service.deployFromPersistence(args.get(0), service.isDeployed(args.get(0)), mode(args, 1));
                return service.isDeployed(args.get(0)) ? "deployed " + args.get(0) : "not restored";
            case "undeploy":
                // Anything other than a literal "force" as the second argument counts as not
                // forced.
                service.undeploy(args.get(0), args.size() > 1 && args.get(1).equals("force"));
                return "undeployed " + args.get(0);
            case "list":
                List<String> models = service.list();
                // Sorted so that the listing does not depend on the service's order.
                Collections.sort(models);
                return models.toString();
            case "deployed":
                return String.valueOf(service.isDeployed(args.get(0)));
            case "ddl":
                // The style word is upper-cased into an enum name, so "drop" selects DROP. An
                // unknown word fails in valueOf and comes back as an error line.
                DDLStyle style = args.size() > 1 ? DDLStyle.valueOf(args.get(1).toUpperCase()) : DDLStyle.CREATE;
                return String.join(";\n", service.getDDL(args.get(0), style));
            case "dependents":
                return service.getDependentModelNames(args.get(0)).toString();
            case "introspect":
                return service.getModelByIntrospection(read(args.get(0)));
            case "destinations":
                return destinations(args.get(0));
            case "fill":
                return fill(args.get(0), args.subList(1, args.size()), -1, -1);
            case "page":
                return fill(args.get(0), args.subList(3, args.size()),
                            Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)));
            case "count":
                return String.valueOf(assembler(args.get(0)).count(fillParameters(args.get(0), args.subList(1, args.size()))));
            case "get":
                return format(assembler(args.get(0)).getItem(values(args.get(0), args.subList(1, args.size())),
                    PropertySpecifier.getPropertySpecifier(destination(args.get(0)), null, true)));
            case "create":
                return create(args.get(0), args.subList(1, args.size()));
            case "update":
                return update(args.get(0), args.subList(1, args.size()));
            case "delete":
                return delete(args.get(0), args.subList(1, args.size()));
            case "collection":
                return collection(args.get(0), args.get(1), args.get(2), args.get(3), args.get(4));
            default:
                return "unknown command " + command;
        }
    }

    private static DBUpdateMode mode(List<String> args, int index)
    {
        // A missing argument is handed to fromString as null.
        return DBUpdateMode.fromString(args.size() > index ? args.get(index) : null);
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private String destinations(String model)
    {
        StringBuilder out = new StringBuilder();
        // Each id is looked up in the data service first and, if absent there, in the remoting
        // service.
        for (String id : service.getDestinationManager().getDestinations(model))
        {
            Destination destination = dataService.getDestination(id);
            if (destination == null)
                destination = broker.getServiceByType(RemotingService.class.getName()).getDestination(id);
            out.append(id);
            if (destination instanceof RemotingDestination)
            {
                RemotingDestination remoting = (RemotingDestination) destination;
                out.append(" remoting source=").append(remoting.getSource()).append(" scope=").append(remoting.getScope())
                   .append(" channels=").append(remoting.getChannels()).append(" methods=");
                // Included method names are sorted so the output order is stable; a method with a
                // constraint shows that constraint's id.
                List<String> methods = new ArrayList<String>();
                for (Iterator<?> it = ((JavaAdapter) remoting.getAdapter()).getIncludeMethodIterator(); it.hasNext(); )
                {
                    RemotingMethod method = (RemotingMethod) it.next();
                    methods.add(method.getName() + (method.getSecurityConstraint() == null ? ""
                        : "(security=" + method.getSecurityConstraint().getId() + ")"));
                }
                Collections.sort(methods);
                out.append(methods);
            }
            else
            {
                out.append(" data item=").append(((DataDestination) destination).getItemClassName());
            }
            if (destination.getSecurityConstraint() != null)
                out.append(" security=").append(destination.getSecurityConstraint().getId());
            out.append('\n');
        }
        // The trim drops the final newline, and an empty list of destinations gives an empty
        // string.
        return out.toString().trim();
    }

    private DataDestination destination(String id)
    {
        // An unknown id becomes an IllegalArgumentException, which execute prints as "error: no
        // destination <id>".
        DataDestination destination = (DataDestination) dataService.getDestination(id);
        if (destination == null)
            throw new IllegalArgumentException("no destination " + id);
        return destination;
    }

    private Assembler assembler(String id)
    {
        // The destination's factory supplies the assembler instance that every item command calls.
        return (Assembler) destination(id).getFactoryInstance().lookup();
    }

    private String fill(String id, List<String> args, int start, int count) throws Exception
    {
        Assembler assembler = assembler(id);
        List<Object> parameters = fillParameters(id, args);
        PropertySpecifier ps = PropertySpecifier.getPropertySpecifier(destination(id), null, true);
        // A negative start selects the unpaged fill; the fill command always passes -1 here.
        Collection<?> items = start < 0 ? assembler.fill(parameters, ps) : assembler.fill(parameters, ps, start, count);
        List<List<Object>> runs = fills.get(id);
        if (runs == null)
            fills.put(id, runs = new ArrayList<List<Object>>());
        // Each distinct parameter list is kept once per destination, compared by List.equals, so
        // later creates, updates and deletes can ask these fills about refreshing.
        if (!runs.contains(parameters))
            runs.add(parameters);
        StringBuilder out = new StringBuilder();
        for (Object item : items)
            out.append(format(item)).append('\n');
        out.append(items.size()).append(" item(s)");
        // useFillPage is reported only for paged fills.
        if (start >= 0)
            out.append(", useFillPage=").append(assembler.useFillPage(parameters));
        return out.toString();
    }

    /**
     * The filter name and its arguments converted to the filter's parameter types: one argument
     * is passed as a value, several as a list, name=value arguments as a map.
     */
    private List<Object> fillParameters(String id, List<String> args) throws Exception
    {
        List<Object> parameters = new ArrayList<Object>();
        // With no words, the fill runs with an empty parameter list and no filter name.
        if (args.isEmpty())
            return parameters;
        String filterName = args.get(0);
        parameters.add(filterName);
        Filter filter = type(id).getFilter(filterName);
        // An unknown filter name leaves both lists empty, so every value below is passed as a
        // String.
        List<String> names = filter == null ? Collections.<String>emptyList() : filter.getSignature().getParameterNames();
        List<Type> types = filter == null ? Collections.<Type>emptyList() : filter.getSignature().getParameterTypes();
        List<String> values = args.subList(1, args.size());
        // Only the first value is tested for '='. Once the map form is chosen, every later value
        // must be name=value, or substring(0, -1) throws.
        if (!values.isEmpty() && values.get(0).contains("="))
        {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (String value : values)
            {
                int eq = value.indexOf('=');
                String name = value.substring(0, eq);
                // A name missing from the signature gets index -1 and is converted as a string.
                int i = names.indexOf(name);
                // For example, "byName name=Smith" gives ["byName", {name=Smith}].
                map.put(name, convert(value.substring(eq + 1), i < 0 ? null : types.get(i)));
            }
            parameters.add(map);
        }
        else if (values.size() == 1)
        {
            // For example, "byDept 3" with an integer first parameter gives ["byDept", 3].
            parameters.add(convert(values.get(0), types.isEmpty() ? null : types.get(0)));
        }
        else if (values.size() > 1)
        {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < values.size(); i++)
                list.add(convert(values.get(i), i < types.size() ? types.get(i) : null));
            parameters.add(list);
        }
        return parameters;
    }

    private StructuredType type(String id)
    {
        Assembler assembler = assembler(id);
        // Filters are read from the entity of an entity assembler; any other assembler is treated
        // as a view assembler.
        if (assembler instanceof EntityAssembler)
            return ((EntityAssembler) assembler).getEntity();
        return ((ViewAssembler) assembler).getView();
    }

    private static Object convert(String text, Type type) throws Exception
    {
        // Only the leaf type's expression is used; an unrecognized expression or a missing type
        // falls through to String.
        String name = type == null ? "string" : type.getLeafType().getExpression();
        return convert(text, name.equals("integer") ? Integer.class : name.equals("long") ? Long.class
            : name.equals("decimal") ? BigDecimal.class : name.equals("float") ? Float.class
            : name.equals("double") ? Double.class : name.equals("boolean") ? Boolean.class
            : name.equals("date") ? java.util.Date.class : String.class);
    }

    private static Object convert(String text, Class<?> type) throws Exception
    {
        // The literal text "null" gives null for every target type, strings included.
        if (text.equals("null"))
            return null;
        // Primitive classes are accepted because bean property types from values() can be
        // primitive.
        if (type == Integer.class || type == int.class)
            return Integer.valueOf(text);
        if (type == Long.class || type == long.class)
            return Long.valueOf(text);
        if (type == BigDecimal.class)
            return new BigDecimal(text);
        if (type == Float.class || type == float.class)
            return Float.valueOf(text);
        if (type == Double.class || type == double.class)
            return Double.valueOf(text);
        // Boolean.valueOf yields true only for "true", ignoring case; any other text is false.
        if (type == Boolean.class || type == boolean.class)
            return Boolean.valueOf(text);
        if (type == java.util.Date.class)
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        // Types not listed, such as Short, keep the raw text.
        return text;
    }

    /**
     * name=value arguments converted to the types of the item class's setters. An association
     * takes the related item's id.
     */
    private Map<String, Object> values(String id, List<String> args) throws Exception
    {
        DataDestination destination = destination(id);
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            String name = arg.substring(0, eq);
            String text = arg.substring(eq + 1);
            // Every name must be a bean property of the item class, or property() throws.
            PropertyDescriptor property = property(destination.getItemClass(), name);
            Class<?> type = property.getPropertyType();
            // An association value is taken as the related item's id. It is converted to the type
            // of the related class's first identity property, and the item is fetched through the
            // related destination's assembler. For example, "dept=7" stores the department whose
            // id is 7.
            if (destination.getAssociation(name) != null && !text.equals("null"))
            {
                DataDestination related = destination(destination.getAssociation(name).getDestination());
                String idName = related.getIdentityPropertyNames().get(0);
                Map<String, Object> relatedId = new HashMap<String, Object>();
                relatedId.put(idName, convert(text, property(related.getItemClass(), idName).getPropertyType()));
                Object item = assembler(related.getId()).getItem(relatedId);
                if (item == null)
                    throw new IllegalArgumentException("no " + related.getId() + " item " + relatedId);
                values.put(name, item);
            }
            else
            {
                // Non-association values, and the text "null" for an association, are converted to
                // the property's declared class.
                values.put(name, convert(text, type));
            }
        }
        return values;
    }

    private static PropertyDescriptor property(Class<?> type, String name) throws Exception
    {
        // A linear search over all descriptors of the class, including those inherited from
        // Object.
        for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors())
        {
            if (property.getName().equals(name))
                return property;
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    private String create(String id, List<String> args) throws Exception
    {
        // Needs a no-argument constructor on the generated item class; the properties are then set
        // one by one before createItem.
        Object item = destination(id).getItemClass().getDeclaredConstructor().newInstance();
        Map<String, Object> values = values(id, args);
        for (Map.Entry<String, Object> value : values.entrySet())
            DataService.setPropertyOnClientObject(item, value.getKey(), value.getValue());
        assembler(id).createItem(item);
        // The item is formatted after createItem, and the refresh is asked as a create with no
        // previous item and no changed names.
        return format(item) + refresh(id, item, true, null, null);
    }

    private String update(String id, List<String> args) throws Exception
    {
        DataDestination destination = destination(id);
        Map<String, Object> identity = new HashMap<String, Object>();
        Map<String, Object> values = values(id, args);
        for (String name : destination.getIdentityPropertyNames())
        {
            // Identity properties are moved from the values into the lookup key, so changed lists
            // only the other names given. An identity property not given is simply absent from the
            // key.
            if (values.containsKey(name))
                identity.put(name, values.remove(name));
        }
        Assembler assembler = assembler(id);
        // previous and item come from two separate getItem calls. Only item is modified below, and
        // previous is passed to updateItem and refreshFill as the prior state.
        Object previous = assembler.getItem(identity);
        Object item = assembler.getItem(identity);
        if (item == null)
            return "no item " + identity;
        for (Map.Entry<String, Object> value : values.entrySet())
            DataService.setPropertyOnClientObject(item, value.getKey(), value.getValue());
        List<String> changed = new ArrayList<String>(values.keySet());
        assembler.updateItem(item, previous, changed);
        return format(item) + refresh(id, item, false, previous, changed);
    }

    private String delete(String id, List<String> args) throws Exception
    {
        Assembler assembler = assembler(id);
        // The arguments are the identity name=value pairs, converted like any values and used as
        // the lookup key.
        Object item = assembler.getItem(values(id, args));
        if (item == null)
            return "no item";
        assembler.deleteItem(item);
        // For a delete, the removed item is passed as both the item and the previous item, with no
        // changed names.
        return "deleted " + format(item) + refresh(id, item, false, item, null);
    }

    private String collection(String id, String property, String change, String parent, String child) throws Exception
    {
        DataDestination destination = destination(id);
        // The parent and child are each a single name=value identity. The child is converted
        // against the related destination's properties, not this one's.
        Map<String, Object> parentId = values(id, Collections.singletonList(parent));
        String related = destination.getAssociation(property).getDestination();
        Map<String, Object> childId = values(related, Collections.singletonList(child));
        List<Map> changed = Collections.<Map>singletonList(childId);
        List<Map> none = Collections.<Map>emptyList();
        // "add" puts the child id in the first list; any other change word puts it in the second.
        UpdateCollectionChanges changes = change.equals("add")
            ? new UpdateCollectionChanges(changed, none) : new UpdateCollectionChanges(none, changed);
        assembler(id).updateCollectionProperty(parentId, property, changes);
        // The size is asked of the assembler after the update, so it reflects the change.
        return property + " of " + parentId + ": "
            + assembler(id).getPagedCollectionSize(parentId, property) + " item(s)";
    }

    /**
     * Asks each fill run before on the destination whether it must be refreshed.
     */
    private String refresh(String id, Object item, boolean isCreate, Object previous, List<String> changed)
    {
        StringBuilder out = new StringBuilder();
        // Only fills already run on this destination are asked; with none, the result is an empty
        // string.
        List<List<Object>> runs = fills.get(id);
        if (runs != null)
        {
            Assembler assembler = assembler(id);
            for (List<Object> parameters : runs)
            {
                // autoRefreshFill decides per parameter list whether refreshFill is called at all.
                // Each fill that is asked adds one line with its parameters and the answer.
                if (assembler.autoRefreshFill(parameters))
                    out.append("\nrefreshFill ").append(parameters).append(": ")
                       .append(assembler.refreshFill(parameters, item, isCreate, previous, changed));
            }
        }
        return out.toString();
    }

    /**
     * The item's properties; a related item is shown by its simple properties, a collection by
     * its size.
     */
    private static String format(Object item) throws Exception
    {
        // The top level shows related items and collection sizes; their own nested values are cut
        // off one level down.
        return format(item, true);
    }

    private static String format(Object item, boolean nested) throws Exception
    {
        if (item == null)
            return "null";
        StringBuilder out = new StringBuilder("{");
        // Stopping introspection at Object leaves out getClass. Properties without a getter are
        // skipped.
        for (PropertyDescriptor property : Introspector.getBeanInfo(item.getClass(), Object.class).getPropertyDescriptors())
        {
            Method getter = property.getReadMethod();
            if (getter == null)
                continue;
            Object value = getter.invoke(item);
            // A value counts as a related item when its class is in a named package outside java.*
            // and is not a Collection. Primitives, strings, dates, numbers and default-package
            // classes print through String.valueOf.
            boolean bean = value != null && value.getClass().getName().indexOf('.') > 0
                && !value.getClass().getName().startsWith("java.") && !(value instanceof Collection);
            // At the nested level, related items and collections are dropped entirely, so
            // recursion never goes deeper than one level. For example, an employee prints as
            // {dept={id=7, name=Sales}, name=Ann, projects=2 item(s)}.
            if ((bean || value instanceof Collection) && !nested)
                continue;
            // A comma is added only after the opening brace already has a property behind it.
            if (out.length() > 1)
                out.append(", ");
            out.append(property.getName()).append('=');
            if (value instanceof Collection)
                out.append(((Collection<?>) value).size()).append(" item(s)");
            else
                out.append(bean ? format(value, false) : String.valueOf(value));
        }
        return out.append('}').toString();
    }
}
