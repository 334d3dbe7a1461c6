package fiber.data.services;

/**
 * Annotation values for the DMS group will be constants added to this class.
 */
public interface AnnotationsConstants {
	// ----------------------------------------
	// --------- BEGIN DMS ANNOTATIONS --------
	// ----------------------------------------

	/** {@value #DMS_ANNOTATION_GROUP} */
	static final String DMS_ANNOTATION_GROUP = "DMS";

	/** {@value #ANNOT_HIBERNATE_DATASOURCE} */
	static final String ANNOT_HIBERNATE_DATASOURCE = "hibernate.connection.datasource";

	/** {@value #ANNOT_HIBERNATE_DIALECT} */
	static final String ANNOT_HIBERNATE_DIALECT = "hibernate.dialect";

	/** {@value #ANNOT_HIBERNATE_URL} */
	static final String ANNOT_HIBERNATE_URL = "hibernate.connection.url";

	/** {@value #ANNOT_HIBERNATE_DRIVER_CLASS} */
	static final String ANNOT_HIBERNATE_DRIVER_CLASS = "hibernate.connection.driver_class";

	/** {@value #ANNOT_HIBERNATE_CONFIG_FILE} */
	static final String ANNOT_HIBERNATE_CONFIG_FILE = "hibernate-config-file";

	/** {@value #ANNOT_SERVER_PROPS} */
	static final String ANNOT_SERVER_PROPS = "ServerProperties";

	/** {@value #ANNOT_SERVER_TYPE} */
	static final String ANNOT_SERVER_TYPE = "ServerType";

	/** {@value #ANNOT_SERVER_LCDS} */
	static final String ANNOT_SERVER_LCDS = "LCDS";

	/** {@value #ANNOT_ASSEMBLER_CLASS} */
	static final String ANNOT_ASSEMBLER_CLASS = "AssemblerClass";

	/** {@value #PAGING_ENABLED} */
	static final String PAGING_ENABLED = "paging-enabled";

	/** {@value #PAGE_SIZE} */
	static final String PAGE_SIZE = "page-size";

	/** {@value #PAGING_CUSTOM} */
	static final String PAGING_CUSTOM = "paging-custom";

	/** {@value #DYNAMIC_SIZING} */
	static final String DYNAMIC_SIZING = "dynamic-sizing";

	/** {@value #USE_TRANSACTIONS} */
	static final String USE_TRANSACTIONS = "use-transactions";

	/** {@value #AUTO_SYNC_ENABLED} */
	static final String AUTO_SYNC_ENABLED = "auto-sync-enabled";

	/** {@value #CACHE_ITEMS} */
	static final String CACHE_ITEMS = "cache-items";

	/** {@value #RECONNECT_FETCH} */
	static final String RECONNECT_FETCH = "reconnect-fetch";

	/** {@value #CLUSTER_REF} */
	static final String CLUSTER_REF = "cluster-ref";

	/** {@value #READ_SECURITY_CONSTRAINT} */
	static final String READ_SECURITY_CONSTRAINT = "read-security-constraint";

	/** {@value #CREATE_SECURITY_CONSTRAINT} */
	static final String CREATE_SECURITY_CONSTRAINT = "create-security-constraint";

	/** {@value #UPDATE_SECURITY_CONSTRAINT} */
	static final String UPDATE_SECURITY_CONSTRAINT = "update-security-constraint";

	/** {@value #DELETE_SECURITY_CONSTRAINT} */
	static final String DELETE_SECURITY_CONSTRAINT = "delete-security-constraint";

	/** {@value #COUNT_SECURITY_CONSTRAINT} */
	static final String COUNT_SECURITY_CONSTRAINT = "count-security-constraint";

	/** {@value #UPDATE_CONFLICT_MODE} */
	static final String UPDATE_CONFLICT_MODE = "update-conflict-mode";

	/** {@value #DELETE_CONFLICT_MODE} */
	static final String DELETE_CONFLICT_MODE = "delete-conflict-mode";

	/** {@value #ASSOC_LOAD_ON_DEMAND} */
	static final String ASSOC_LOAD_ON_DEMAND = "load-on-demand";

	/** {@value #ASSOC_PAGED_UPDATES} */
	static final String ASSOC_PAGED_UPDATES = "paged-updates";

	/** {@value #ASSOC_PAGE_SIZE} */
	static final String ASSOC_PAGE_SIZE = "page-size";

	/** {@value #ASSOC_LAZY} */
	static final String ASSOC_LAZY = "lazy";

	/** {@value #DATABASE_TABLE} */
	static final String DATABASE_TABLE = "Table";

	/** {@value #USE_QUERY_CACHE} */
	static final String USE_QUERY_CACHE = "use-query-cache";

	/** {@value #DATABASE_COLUMN} */
	static final String DATABASE_COLUMN = "ColumnName";

	/** {@value #DATABASE_JOIN_COLUMN} */
	static final String DATABASE_JOIN_COLUMN = "JoinColumn";

	/** {@value #DATABASE_JOIN_COLUMNS} */
	static final String DATABASE_JOIN_COLUMNS ="JoinColumns";

	/** {@value #DATABASE_INVERSE_JOIN_COLUMNS} */
	static final String DATABASE_INVERSE_JOIN_COLUMNS ="InverseJoinColumns";

	/** {@value #DATABASE_JOIN_TABLE} */
	static final String DATABASE_JOIN_TABLE = "JoinTable";

	/** {@value #DATABASE_JOIN_COLUMN_REFERENCED_NAMES} */
	static final String DATABASE_JOIN_COLUMN_REFERENCED_NAMES = "JoinColumnReferencedNames";

	/** {@value #DATABASE_INVERSE_JOIN_COLUMN_REFERENCED_NAMES} */
	static final String DATABASE_INVERSE_JOIN_COLUMN_REFERENCED_NAMES = "InverseJoinColumnReferencedNames";

	/** {@value #PAGE_QUERIES_FROM_DATABASE} */
	static final String PAGE_QUERIES_FROM_DATABASE = "page-queries-from-database";

	/** {@value #AUTO_REFRESH_FILL} */
	static final String AUTO_REFRESH_FILL = "auto-refresh-fill";

	/** {@value #JAVA_CLASS_DIRECTORY} */
	static final String JAVA_CLASS_DIRECTORY = "JavaClassDirectory";

	// ----------------------------------------
	// --------- END DMS ANNOTATIONS ---------
	// ----------------------------------------

}
