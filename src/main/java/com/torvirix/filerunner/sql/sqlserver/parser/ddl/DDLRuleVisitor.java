/*
 * Classifies a parsed T-SQL DDL statement by checking which child rule of its ddl_clause
 * parse-tree node is present, then wraps it in a Clause tagged with an operation kind. The visitor
 * method checks the node's generated accessors one statement family at a time, in a fixed order:
 * ADD, ALTER, CREATE, DISABLE, DROP, ENABLE, and finally grant, revoke, lock, truncate and update
 * statistics. It returns at the first family that has a present child, so the accessors of later
 * families are not called once one matches. Most families yield a DDLClause with a DDLOperation
 * set, while DROP yields a DDLDrop that carries an object-type constant paired with the matched
 * rule. A node that matches no family still becomes a DDLClause with no operation set, and a
 * second public method wraps any non-null rule context in a DDLClause.
 */
package com.torvirix.filerunner.sql.sqlserver.parser.ddl;

import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.ddl.ISQLObjectType;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.expression.SQLName;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.TSqlParser.*;
import com.siggemannen.sql.antler.TSqlParserBaseVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Visitor over the generated T-SQL grammar that produces Clause objects. It holds no fields, so
 * each call works only on the context it is given. Only the ddl_clause rule is overridden, so
 * every other rule keeps the generated base visitor's default behaviour.
 */
public class DDLRuleVisitor extends TSqlParserBaseVisitor<Clause> {
	/**
	 * Builds one Clause for a ddl_clause node by testing its child accessors in family order and
	 * returning on the first hit. For example, for DROP TABLE t the ADD, ALTER, CREATE and DISABLE
	 * checks all find null, and the drop stream stops at the TABLE pair, so the result is a
	 * DDLDrop. Moving a family block up or down changes which operation wins if a node ever had
	 * children from two families. It also changes how many accessors are evaluated before the
	 * return.
	 */
	@Override
	public Clause visitDdl_clause(Ddl_clauseContext ctx) {
		// One list per family collects the accessor results for that family, including nulls, so a
		// single null test per family decides whether it matched.
		List<ParserRuleContext> rulesADD = new ArrayList<>();
		List<ParserRuleContext> rulesALTER = new ArrayList<>();
		List<ParserRuleContext> rulesCREATE = new ArrayList<>();
		// Drop entries are pairs of an object-type constant and the rule context, so the matched
		// rule and its kind of object travel together into DDLDrop.
		List<Tuple<ISQLObjectType, ParserRuleContext>> rulesDROP = new ArrayList<>();
		List<ParserRuleContext> rulesDISABLE = new ArrayList<>();
		// Holds grant, revoke, lock table, truncate table and update statistics, which all end up
		// tagged MISC.
		List<ParserRuleContext> rulesMISC = new ArrayList<>();
		List<ParserRuleContext> rulesENABLE = new ArrayList<>();
		
		//add
		Add_signatureContext add_signature  = ctx.add_signature();
		// Generated ANTLR accessors return null when that child is absent from the node, so null
		// entries are expected here. The list is built without filtering so that the firstNonNull
		// test below does the matching.
		rulesADD.add(add_signature);
		
		// The null test that follows treats a null result as no ADD child; any non-null value goes
		// on to become the clause.
		ParserRuleContext prc = ListUtils.firstNonNull(rulesADD);
		
		if(prc != null) {
			// The clause wraps the matched add_signature context itself, not the enclosing
			// ddl_clause node.
			DDLClause ddl = new DDLClause(prc);
			ddl.setDdlOperation(DDLOperation.ADD);
			return ddl;
		}
		
		//alter
		Alter_application_roleContext alter_application_role   = ctx.alter_application_role(); 
		// Each ALTER accessor is evaluated only after the ADD check has failed, and each returns
		// null unless the node holds that particular alter statement.
		Alter_assemblyContext alter_assembly                    = ctx.alter_assembly();                   
		Alter_asymmetric_keyContext alter_asymmetric_key         = ctx.alter_asymmetric_key();             
		Alter_authorization_for_azure_dwContext alter_authorization_for_azure_dw = ctx.alter_authorization_for_azure_dw();
		Alter_authorization_for_parallel_dwContext alter_authorization_for_parallel_dw   = ctx.alter_authorization_for_parallel_dw();      
		Alter_authorization_for_sql_databaseContext alter_authorization_for_sql_database    = ctx.alter_authorization_for_sql_database();    
		Alter_authorizationContext alter_authorization                = ctx.alter_authorization();        
		Alter_availability_groupContext alter_availability_group            = ctx.alter_availability_group() ;           
		Alter_certificateContext alter_certificate                   = ctx.alter_certificate() ;                  
		Alter_column_encryption_keyContext alter_column_encryption_key         = ctx.alter_column_encryption_key() ;         
		Alter_credentialContext alter_credential                    = ctx.alter_credential() ;                   
		Alter_cryptographic_providerContext alter_cryptographic_provider          = ctx.alter_cryptographic_provider() ;          
		Alter_database_scoped_configurationContext alter_database_scoped_configuration = ctx.alter_database_scoped_configuration();
		Alter_databaseContext alter_database                       = ctx.alter_database() ;                      
		Alter_db_roleContext alter_db_role                       = ctx.alter_db_role() ;                    
		Alter_endpointContext alter_endpoint                       = ctx.alter_endpoint() ;                      
		Alter_external_data_sourceContext alter_external_data_source               = ctx.alter_external_data_source() ;              
		Alter_external_libraryContext alter_external_library                    = ctx.alter_external_library() ;                     
		Alter_external_resource_poolContext alter_external_resource_pool               = ctx.alter_external_resource_pool() ;              
		Alter_fulltext_catalogContext alter_fulltext_catalog                  = ctx.alter_fulltext_catalog() ;          
		Alter_fulltext_stoplistContext alter_fulltext_stoplist                   = ctx.alter_fulltext_stoplist() ;     
		Alter_indexContext alter_index                            = ctx.alter_index() ;
		Alter_login_azure_sql_dw_and_pdwContext alter_login_azure_sql_dw_and_pdw           = ctx.alter_login_azure_sql_dw_and_pdw() ;        
		Alter_login_azure_sqlContext alter_login_azure_sql                    = ctx.alter_login_azure_sql() ;
		Alter_login_sql_serverContext alter_login_sql_server                   = ctx.alter_login_sql_server() ;              
		Alter_master_key_azure_sqlContext alter_master_key_azure_sql                = ctx.alter_master_key_azure_sql() ;          
		Alter_master_key_sql_serverContext alter_master_key_sql_server               = ctx.alter_master_key_sql_server() ;         
		Alter_message_typeContext alter_message_type                    = ctx.alter_message_type() ;         
		Alter_partition_functionContext alter_partition_function                = ctx.alter_partition_function() ;   
		Alter_partition_schemeContext alter_partition_scheme                    = ctx.alter_partition_scheme() ;
		Alter_remote_service_bindingContext alter_remote_service_binding               = ctx.alter_remote_service_binding() ;           
		Alter_resource_governorContext alter_resource_governor                   = ctx.alter_resource_governor() ; 
		Alter_schema_azure_sql_dw_and_pdwContext alter_schema_azure_sql_dw_and_pdw = ctx.alter_schema_azure_sql_dw_and_pdw();
		Alter_schema_sqlContext alter_schema_sql                    = ctx.alter_schema_sql() ; 
		Alter_sequenceContext alter_sequence                      = ctx.alter_sequence();
		Alter_server_audit_specificationContext alter_server_audit_specification           = ctx.alter_server_audit_specification();
		Alter_server_auditContext alter_server_audit                    = ctx.alter_server_audit();
		Alter_server_configurationContext alter_server_configuration              = ctx.alter_server_configuration();
		Alter_server_role_pdwContext alter_server_role_pdw                    = ctx.alter_server_role_pdw() ;
		Alter_server_roleContext alter_server_role                        = ctx.alter_server_role() ;
		Alter_service_master_keyContext alter_service_master_key         = ctx.alter_service_master_key(); 
		Alter_serviceContext alter_service                         = ctx.alter_service(); 
		Alter_symmetric_keyContext alter_symmetric_key                    = ctx.alter_symmetric_key();                   
		Alter_tableContext alter_table                           = ctx.alter_table();
		Alter_user_azure_sqlContext alter_user_azure_sql                   = ctx.alter_user_azure_sql();
		Alter_userContext alter_user                              = ctx.alter_user();
		Alter_workload_groupContext alter_workload_group          = ctx.alter_workload_group();
		
		
		// Entries are added in an order that differs slightly from the declarations above; only
		// this list order matters to firstNonNull, and only if more than one entry were non-null.
		rulesALTER.add(alter_application_role);
		rulesALTER.add(alter_assembly);
		rulesALTER.add(alter_asymmetric_key);
		rulesALTER.add(alter_authorization);
		rulesALTER.add(alter_authorization_for_azure_dw);
		rulesALTER.add(alter_authorization_for_parallel_dw);
		rulesALTER.add(alter_authorization_for_sql_database);
		rulesALTER.add(alter_availability_group);
		rulesALTER.add(alter_certificate);
		rulesALTER.add(alter_column_encryption_key);
		rulesALTER.add(alter_credential);
		rulesALTER.add(alter_cryptographic_provider);
		rulesALTER.add(alter_database);
		rulesALTER.add(alter_database_scoped_configuration);
		rulesALTER.add(alter_db_role);
		rulesALTER.add(alter_endpoint);
		rulesALTER.add(alter_external_data_source);
		rulesALTER.add(alter_external_library);
		rulesALTER.add(alter_external_resource_pool);
		rulesALTER.add(alter_fulltext_catalog);
		rulesALTER.add(alter_fulltext_stoplist);
		rulesALTER.add(alter_index);
		rulesALTER.add(alter_login_azure_sql);
		rulesALTER.add(alter_login_azure_sql_dw_and_pdw);
		rulesALTER.add(alter_login_sql_server);
		rulesALTER.add(alter_master_key_azure_sql);
		rulesALTER.add(alter_master_key_sql_server);
		rulesALTER.add(alter_message_type);
		rulesALTER.add(alter_partition_function);
		rulesALTER.add(alter_partition_scheme);
		rulesALTER.add(alter_remote_service_binding);
		rulesALTER.add(alter_resource_governor);
		rulesALTER.add(alter_schema_azure_sql_dw_and_pdw);
		rulesALTER.add(alter_schema_sql);
		rulesALTER.add(alter_sequence);
		rulesALTER.add(alter_server_audit);
		rulesALTER.add(alter_server_audit_specification);
		rulesALTER.add(alter_server_configuration);
		rulesALTER.add(alter_server_role);
		rulesALTER.add(alter_server_role_pdw);
		rulesALTER.add(alter_service);
		rulesALTER.add(alter_service_master_key);
		rulesALTER.add(alter_symmetric_key);
		rulesALTER.add(alter_table);
		rulesALTER.add(alter_user);
		rulesALTER.add(alter_user_azure_sql);
		rulesALTER.add(alter_workload_group);
		
		
		// Any single non-null alter child makes prcAlter non-null and selects the ALTER branch.
		ParserRuleContext prcAlter = ListUtils.firstNonNull(rulesALTER);
		
		if(prcAlter != null) {
			// Unlike the other families, this clause wraps ctx, the whole ddl_clause node, rather
			// than prcAlter. A consumer that reads the context of an ALTER TABLE clause therefore
			// receives the ddl_clause node with the alter_table node as its child. Changing this
			// to prcAlter would change what every ALTER consumer sees.
			DDLClause ddl = new DDLClause(ctx);
			ddl.setDdlOperation(DDLOperation.ALTER);
			return ddl;
		}
			
		//create
		Create_application_roleContext create_application_role         = ctx.create_application_role();              
		// The CREATE family also includes the create_or_alter_broker_priority and
		// create_or_alter_event_session rules, so those statements are tagged CREATE even when
		// they alter.
		Create_assemblyContext create_assembly                     = ctx.create_assembly();                      
		Create_asymmetric_keyContext create_asymmetric_key               = ctx.create_asymmetric_key();                
		Create_column_encryption_keyContext create_column_encryption_key             = ctx.create_column_encryption_key();         
		Create_column_master_keyContext create_column_master_key                = ctx.create_column_master_key();             
		Create_credentialContext create_credential                        = ctx.create_credential();                    
		Create_cryptographic_providerContext create_cryptographic_provider              = ctx.create_cryptographic_provider();
		Create_databaseContext create_database                          = ctx.create_database();                      
		Create_db_roleContext create_db_role                           = ctx.create_db_role();                       
		Create_event_notificationContext create_event_notification               = ctx.create_event_notification();             
		Create_external_libraryContext create_external_library                    = ctx.create_external_library();               
		Create_external_resource_poolContext create_external_resource_pool               = ctx.create_external_resource_pool();        
		Create_fulltext_catalogContext create_fulltext_catalog                  = ctx.create_fulltext_catalog();               
		Create_fulltext_indexContext create_fulltext_index                    = ctx.create_fulltext_index();               
		Create_fulltext_stoplistContext create_fulltext_stoplist                   = ctx.create_fulltext_stoplist();             
		Create_indexContext create_index                             = ctx.create_index();
		Create_spatial_indexContext create_spatial_index                     = ctx.create_spatial_index();
		Create_login_azure_sqlContext create_login_azure_sql                       = ctx.create_login_azure_sql();           
		Create_login_pdwContext create_login_pdw                           = ctx.create_login_pdw();
		Create_login_sql_serverContext create_login_sql_server                = ctx.create_login_sql_server();              
		Create_master_key_azure_sqlContext create_master_key_azure_sql               = ctx.create_master_key_azure_sql();          
		Create_master_key_sql_serverContext create_master_key_sql_server              = ctx.create_master_key_sql_server();         
		Create_or_alter_broker_priorityContext create_or_alter_broker_priority = ctx.create_or_alter_broker_priority();
		Create_remote_service_bindingContext create_remote_service_binding              = ctx.create_remote_service_binding();        
		Create_resource_poolContext create_resource_pool                   = ctx.create_resource_pool();                 
		Create_routeContext create_route                           = ctx.create_route();                         
		Create_ruleContext create_rule                            = ctx.create_rule();
		Create_schemaContext create_schema                          = ctx.create_schema();         
		Create_schema_azure_sql_dw_and_pdwContext create_schema_azure_sql_dw_and_pdw    = ctx.create_schema_azure_sql_dw_and_pdw();
		Create_search_property_listContext create_search_property_list             = ctx.create_search_property_list();          
		Create_security_policyContext create_security_policy                 = ctx.create_security_policy();               
		Create_sequenceContext create_sequence                          = ctx.create_sequence();                      
		Create_server_audit_specificationContext create_server_audit_specification      = ctx.create_server_audit_specification();    
		Create_server_auditContext create_server_audit                       = ctx.create_server_audit();                  
		Create_server_roleContext create_server_role                        = ctx.create_server_role();                   
		Create_serviceContext create_service                             = ctx.create_service();                       
		Create_statisticsContext create_statistics                          = ctx.create_statistics();                    
		Create_symmetric_keyContext create_symmetric_key                     = ctx.create_symmetric_key();                  
		Create_synonymContext create_synonym                           = ctx.create_synonym();                       
		Create_tableContext create_table                             = ctx.create_table();                          
		Create_typeContext create_type                              = ctx.create_type();                           
		Create_userContext create_user                              = ctx.create_user();                           
		Create_workload_groupContext create_workload_group                   = ctx.create_workload_group();                
		Create_xml_indexContext create_xml_index                           = ctx.create_xml_index();                     
		Create_xml_schema_collectionContext create_xml_schema_collection             =ctx.create_xml_schema_collection();          
		Create_partition_functionContext create_partition_function = ctx.create_partition_function(); 
		Create_partition_schemeContext create_partition_scheme = ctx.create_partition_scheme(); 
		Create_or_alter_event_sessionContext create_or_alter_event_session = ctx.create_or_alter_event_session();
		
		// As with ALTER, the list order here sets precedence for firstNonNull, and it follows the
		// declarations apart from a few adjacent pairs such as server audit and its specification.
		rulesCREATE.add(create_application_role);
		rulesCREATE.add(create_assembly);
		rulesCREATE.add(create_asymmetric_key);
		rulesCREATE.add(create_column_encryption_key);
		rulesCREATE.add(create_column_master_key);
		rulesCREATE.add(create_credential);
		rulesCREATE.add(create_cryptographic_provider);
		rulesCREATE.add(create_database);
		rulesCREATE.add(create_db_role);
		rulesCREATE.add(create_event_notification);
		rulesCREATE.add(create_external_library);
		rulesCREATE.add(create_external_resource_pool);
		rulesCREATE.add(create_fulltext_catalog);
		rulesCREATE.add(create_fulltext_index);
		rulesCREATE.add(create_fulltext_stoplist);
		rulesCREATE.add(create_index);
		rulesCREATE.add(create_spatial_index);
		rulesCREATE.add(create_login_azure_sql);
		rulesCREATE.add(create_login_pdw);
		rulesCREATE.add(create_login_sql_server);
		rulesCREATE.add(create_master_key_azure_sql);
		rulesCREATE.add(create_master_key_sql_server);
		rulesCREATE.add(create_or_alter_broker_priority);
		rulesCREATE.add(create_remote_service_binding);
		rulesCREATE.add(create_resource_pool);
		rulesCREATE.add(create_route);
		rulesCREATE.add(create_rule);
		rulesCREATE.add(create_schema);
		rulesCREATE.add(create_schema_azure_sql_dw_and_pdw);
		rulesCREATE.add(create_search_property_list);
		rulesCREATE.add(create_security_policy);
		rulesCREATE.add(create_sequence);
		rulesCREATE.add(create_server_audit);
		rulesCREATE.add(create_server_audit_specification);
		rulesCREATE.add(create_server_role);
		rulesCREATE.add(create_service); 
		rulesCREATE.add(create_statistics);
		rulesCREATE.add(create_symmetric_key);
		rulesCREATE.add(create_synonym);
		rulesCREATE.add(create_table);
		rulesCREATE.add(create_type);
		rulesCREATE.add(create_user);
		rulesCREATE.add(create_workload_group);
		rulesCREATE.add(create_xml_index);
		rulesCREATE.add(create_xml_schema_collection);
		rulesCREATE.add(create_partition_function);
		rulesCREATE.add(create_partition_scheme);
		rulesCREATE.add(create_or_alter_event_session);
		
		// A null result means no create child was found, and control moves on to DISABLE.
		ParserRuleContext prcCreate = ListUtils.firstNonNull(rulesCREATE);
		
		if(prcCreate != null) {
			// The clause wraps the specific create rule context that was found, so consumers can
			// read that statement's own subtree directly.
			DDLClause ddl = new DDLClause(prcCreate);
			ddl.setDdlOperation(DDLOperation.CREATE);
			return ddl;
		}
		
		//disable
		Disable_triggerContext disable_trigger = ctx.disable_trigger();
		// DISABLE has only the trigger rule, and it is wrapped in a one-element list so it can use
		// the same firstNonNull test as the other families.
		rulesDISABLE.add(disable_trigger);
		ParserRuleContext prcDisable = ListUtils.firstNonNull(rulesDISABLE);
				
		if(prcDisable != null) {
			// The DDLClause holds the disable_trigger context, tagged DISABLE.
			DDLClause ddl = new DDLClause(prcDisable);
			ddl.setDdlOperation(DDLOperation.DISABLE);
			return ddl;
		}
				
		//drop
		Drop_aggregateContext               drop_aggregate                          = ctx.drop_aggregate();
		// All drop accessors are evaluated together before any matching happens, so this block
		// calls every drop accessor even when the first one is already present.
		Drop_application_roleContext        drop_application_role                   = ctx.drop_application_role();
		Drop_assemblyContext                drop_assembly                           = ctx.drop_assembly();
		Drop_asymmetric_keyContext          drop_asymmetric_key                     = ctx.drop_asymmetric_key();
		Drop_availability_groupContext      drop_availability_group                 = ctx.drop_availability_group();
		Drop_broker_priorityContext         drop_broker_priority                    = ctx.drop_broker_priority();
		Drop_certificateContext             drop_certificate                        = ctx.drop_certificate();
		Drop_column_encryption_keyContext   drop_column_encryption_key              = ctx.drop_column_encryption_key();
		Drop_column_master_keyContext       drop_column_master_key                  = ctx.drop_column_master_key();
		Drop_contractContext                drop_contract                           = ctx.drop_contract();
		Drop_credentialContext              drop_credential                         = ctx.drop_credential();
		Drop_cryptograhic_providerContext   drop_cryptograhic_provider              = ctx.drop_cryptograhic_provider();
		Drop_database_audit_specificationContext drop_database_audit_specification  = ctx.drop_database_audit_specification();
		Drop_database_encryption_keyContext drop_database_encryption_key            = ctx.drop_database_encryption_key();
		Drop_database_scoped_credentialContext drop_database_scoped_credential      = ctx.drop_database_scoped_credential();
		Drop_databaseContext                drop_database                           = ctx.drop_database();
		Drop_db_roleContext                 drop_db_role                            = ctx.drop_db_role();
		Drop_defaultContext                 drop_default                            = ctx.drop_default();
		Drop_endpointContext                drop_endpoint                           = ctx.drop_endpoint();
		Drop_event_notificationsContext     drop_event_notifications                = ctx.drop_event_notifications();
		Drop_event_sessionContext           drop_event_session                      = ctx.drop_event_session();
		Drop_external_data_sourceContext    drop_external_data_source               = ctx.drop_external_data_source();
		Drop_external_file_formatContext    drop_external_file_format               = ctx.drop_external_file_format();
		Drop_external_libraryContext        drop_external_library                   = ctx.drop_external_library();
		Drop_external_resource_poolContext  drop_external_resource_pool             = ctx.drop_external_resource_pool();
		Drop_external_tableContext          drop_external_table                     = ctx.drop_external_table();
		Drop_fulltext_catalogContext        drop_fulltext_catalog                   = ctx.drop_fulltext_catalog();
		Drop_fulltext_indexContext          drop_fulltext_index                     = ctx.drop_fulltext_index();
		Drop_fulltext_stoplistContext       drop_fulltext_stoplist                  = ctx.drop_fulltext_stoplist();
		Drop_functionContext                drop_function                           = ctx.drop_function();
		Drop_indexContext                   drop_index                              = ctx.drop_index();
		Drop_loginContext                   drop_login                              = ctx.drop_login();
		Drop_master_keyContext              drop_master_key                         = ctx.drop_master_key();
		Drop_message_typeContext            drop_message_type                       = ctx.drop_message_type();
		Drop_partition_functionContext      drop_partition_function                 = ctx.drop_partition_function();
		Drop_partition_schemeContext        drop_partition_scheme                   = ctx.drop_partition_scheme();
		Drop_procedureContext               drop_procedure                          = ctx.drop_procedure();
		Drop_queueContext                   drop_queue                              = ctx.drop_queue();
		Drop_remote_service_bindingContext  drop_remote_service_binding             = ctx.drop_remote_service_binding();
		Drop_resource_poolContext           drop_resource_pool                      = ctx.drop_resource_pool();
		Drop_routeContext                   drop_route                              = ctx.drop_route();
		Drop_ruleContext                    drop_rule                               = ctx.drop_rule();
		Drop_schemaContext                  drop_schema                             = ctx.drop_schema();
		Drop_search_property_listContext    drop_search_property_list               = ctx.drop_search_property_list();
		Drop_security_policyContext         drop_security_policy                    = ctx.drop_security_policy();
		Drop_sequenceContext                drop_sequence                           = ctx.drop_sequence();
		Drop_server_audit_specificationContext drop_server_audit_specification      = ctx.drop_server_audit_specification();
		Drop_server_auditContext            drop_server_audit                       = ctx.drop_server_audit();
		Drop_server_roleContext             drop_server_role                        = ctx.drop_server_role();
		Drop_serviceContext                 drop_service                            = ctx.drop_service();
		Drop_signatureContext               drop_signature                          = ctx.drop_signature();
		Drop_statistics_name_azure_dw_and_pdwContext drop_statistics_name_azure_dw_and_pdw = ctx.drop_statistics_name_azure_dw_and_pdw();
		Drop_statisticsContext              drop_statistics                         = ctx.drop_statistics();
		Drop_symmetric_keyContext           drop_symmetric_key                      = ctx.drop_symmetric_key();
		Drop_synonymContext                 drop_synonym                            = ctx.drop_synonym();
		Drop_tableContext                   drop_table                              = ctx.drop_table();
		Drop_triggerContext                 drop_trigger                            = ctx.drop_trigger();
		Drop_typeContext                    drop_type                               = ctx.drop_type();
		Drop_userContext                    drop_user                               = ctx.drop_user();
		Drop_viewContext                    drop_view                               = ctx.drop_view();
		Drop_workload_groupContext          drop_workload_group                     = ctx.drop_workload_group();
		Drop_xml_schema_collectionContext   drop_xml_schema_collection              = ctx.drop_xml_schema_collection();
		
		
		// Each pair joins a DDLObjectType constant with its accessor result, and a pair is added
		// even when the result is null. Some pairs link differently spelled rules to their
		// constants: drop_cryptograhic_provider maps to CRYPTOGRAPHIC_PROVIDER, and
		// drop_event_notifications maps to EVENT_NOTIFICATION. Adding a new drop rule needs both
		// its accessor and its matching constant here.
		rulesDROP.add(Tuple.of(DDLObjectType.AGGREGATE,drop_aggregate));
		rulesDROP.add(Tuple.of(DDLObjectType.APPLICATION_ROLE,drop_application_role));
		rulesDROP.add(Tuple.of(DDLObjectType.ASSEMBLY,drop_assembly));
		rulesDROP.add(Tuple.of(DDLObjectType.ASYMMETRIC_KEY,drop_asymmetric_key));
		rulesDROP.add(Tuple.of(DDLObjectType.AVAILABILITY_GROUP,drop_availability_group));
		rulesDROP.add(Tuple.of(DDLObjectType.BROKER_PRIORITY,drop_broker_priority));
		rulesDROP.add(Tuple.of(DDLObjectType.CERTIFICATE,drop_certificate));
		rulesDROP.add(Tuple.of(DDLObjectType.COLUMN_ENCRYPTION_KEY,drop_column_encryption_key));
		rulesDROP.add(Tuple.of(DDLObjectType.COLUMN_MASTER_KEY,drop_column_master_key));
		rulesDROP.add(Tuple.of(DDLObjectType.CONTRACT,drop_contract));
		rulesDROP.add(Tuple.of(DDLObjectType.CREDENTIAL,drop_credential));
		rulesDROP.add(Tuple.of(DDLObjectType.CRYPTOGRAPHIC_PROVIDER,drop_cryptograhic_provider));
		rulesDROP.add(Tuple.of(DDLObjectType.DATABASE,drop_database));
		rulesDROP.add(Tuple.of(DDLObjectType.DATABASE_AUDIT_SPECIFICATION,drop_database_audit_specification));
		rulesDROP.add(Tuple.of(DDLObjectType.DATABASE_ENCRYPTION_KEY,drop_database_encryption_key));
		rulesDROP.add(Tuple.of(DDLObjectType.DATABASE_SCOPED_CREDENTIAL,drop_database_scoped_credential));
		rulesDROP.add(Tuple.of(DDLObjectType.DB_ROLE,drop_db_role));
		rulesDROP.add(Tuple.of(DDLObjectType.DEFAULT,drop_default));
		rulesDROP.add(Tuple.of(DDLObjectType.ENDPOINT,drop_endpoint));
		rulesDROP.add(Tuple.of(DDLObjectType.EVENT_NOTIFICATION,drop_event_notifications));
		rulesDROP.add(Tuple.of(DDLObjectType.EVENT_SESSION,drop_event_session));
		rulesDROP.add(Tuple.of(DDLObjectType.EXTERNAL_DATA_SOURCE,drop_external_data_source));
		rulesDROP.add(Tuple.of(DDLObjectType.EXTERNAL_FILE_FORMAT,drop_external_file_format));
		rulesDROP.add(Tuple.of(DDLObjectType.EXTERNAL_LIBRARY,drop_external_library));
		rulesDROP.add(Tuple.of(DDLObjectType.EXTERNAL_RESOURCE_POOL,drop_external_resource_pool));
		rulesDROP.add(Tuple.of(DDLObjectType.EXTERNAL_TABLE,drop_external_table));
		rulesDROP.add(Tuple.of(DDLObjectType.FULLTEXT_CATALOG,drop_fulltext_catalog));
		rulesDROP.add(Tuple.of(DDLObjectType.FULLTEXT_INDEX,drop_fulltext_index));
		rulesDROP.add(Tuple.of(DDLObjectType.FULLTEXT_STOPLIST,drop_fulltext_stoplist));
		rulesDROP.add(Tuple.of(DDLObjectType.FUNCTION,drop_function));
		rulesDROP.add(Tuple.of(DDLObjectType.INDEX,drop_index));
		rulesDROP.add(Tuple.of(DDLObjectType.LOGIN,drop_login));
		rulesDROP.add(Tuple.of(DDLObjectType.MASTER_KEY,drop_master_key));
		rulesDROP.add(Tuple.of(DDLObjectType.MESSAGE_TYPE,drop_message_type));
		rulesDROP.add(Tuple.of(DDLObjectType.PARTITION_FUNCTION,drop_partition_function));
		rulesDROP.add(Tuple.of(DDLObjectType.PARTITION_SCHEME,drop_partition_scheme));
		rulesDROP.add(Tuple.of(DDLObjectType.PROCEDURE,drop_procedure));
		rulesDROP.add(Tuple.of(DDLObjectType.QUEUE,drop_queue));
		rulesDROP.add(Tuple.of(DDLObjectType.REMOTE_SERVICE_BINDING,drop_remote_service_binding));
		rulesDROP.add(Tuple.of(DDLObjectType.RESOURCE_POOL,drop_resource_pool));
		rulesDROP.add(Tuple.of(DDLObjectType.ROUTE,drop_route));
		rulesDROP.add(Tuple.of(DDLObjectType.RULE,drop_rule));
		rulesDROP.add(Tuple.of(DDLObjectType.SCHEMA,drop_schema));
		rulesDROP.add(Tuple.of(DDLObjectType.SEARCH_PROPERTY_LIST,drop_search_property_list));
		rulesDROP.add(Tuple.of(DDLObjectType.SECURITY_POLICY,drop_security_policy));
		rulesDROP.add(Tuple.of(DDLObjectType.SEQUENCE,drop_sequence));
		rulesDROP.add(Tuple.of(DDLObjectType.SERVER_AUDIT,drop_server_audit));
		rulesDROP.add(Tuple.of(DDLObjectType.SERVER_AUDIT_SPECIFICATION,drop_server_audit_specification));
		rulesDROP.add(Tuple.of(DDLObjectType.SERVER_ROLE,drop_server_role));
		rulesDROP.add(Tuple.of(DDLObjectType.SERVICE,drop_service));
		rulesDROP.add(Tuple.of(DDLObjectType.SIGNATURE,drop_signature));
		// Two statistics rules map to separate constants: the plain drop_statistics rule maps to
		// STATISTICS, and the azure_dw_and_pdw variant maps to STATISTICS_NAME.
		rulesDROP.add(Tuple.of(DDLObjectType.STATISTICS,drop_statistics));
		rulesDROP.add(Tuple.of(DDLObjectType.STATISTICS_NAME,drop_statistics_name_azure_dw_and_pdw));
		rulesDROP.add(Tuple.of(DDLObjectType.SYMMETRIC_KEY,drop_symmetric_key));
		rulesDROP.add(Tuple.of(DDLObjectType.SYNONYM,drop_synonym));
		rulesDROP.add(Tuple.of(DDLObjectType.TABLE,drop_table));
		rulesDROP.add(Tuple.of(DDLObjectType.TRIGGER,drop_trigger));
		rulesDROP.add(Tuple.of(DDLObjectType.TYPE,drop_type));
		rulesDROP.add(Tuple.of(DDLObjectType.USER,drop_user));
		rulesDROP.add(Tuple.of(DDLObjectType.VIEW,drop_view));
		rulesDROP.add(Tuple.of(DDLObjectType.WORKLOAD_GROUP,drop_workload_group));
		rulesDROP.add(Tuple.of(DDLObjectType.XML_SCHEMA_COLLECTION,drop_xml_schema_collection));
		
		// Skips the pairs whose rule context is null and keeps the first remaining pair in list
		// order, yielding an empty Optional when none is present. For example, if only drop_view
		// were set, the stream passes 59 null pairs and stops at VIEW.
		Optional<Tuple<ISQLObjectType, ParserRuleContext>> prcDrop = rulesDROP.stream().filter(f -> f.second() != null).findFirst();
		
		if(prcDrop.isPresent()) {
			// The drop clause gets the matched child context and its object type. The cast gives
			// the null name argument the static type SQLName, so the constructor is resolved
			// against that parameter type. No operation is set on it here, unlike the DDLClause
			// branches.
			DDLDrop ddl = new DDLDrop(prcDrop.get().second(), prcDrop.get().first(), (SQLName)null);
			return ddl;
		}
		
		//enable
		Enable_triggerContext               enable_trigger                          = ctx.enable_trigger();
		// ENABLE is checked only after DROP fails, and like DISABLE it has only the trigger rule.
		rulesENABLE.add(enable_trigger);
		ParserRuleContext prcEnable = ListUtils.firstNonNull(rulesENABLE);
				
		if(prcEnable != null) {
			// The DDLClause wraps the enable_trigger context and is tagged ENABLE.
			DDLClause ddl = new DDLClause(prcEnable);
			ddl.setDdlOperation(DDLOperation.ENABLE);
			return ddl;
		}
		
		//misc
		GrantContext                        grant                                   = ctx.grant();
		Lock_tableContext                   lock_table                              = ctx.lock_table();
		RevokeContext                       revoke                                  = ctx.revoke();
		Truncate_tableContext               truncate_table                          = ctx.truncate_table();
		Update_statisticsContext            update_statistics                       = ctx.update_statistics();
		
		// The list order (grant, revoke, lock_table) differs from the declaration order above, and
		// the list order is what firstNonNull follows.
		rulesMISC.add(grant);
		rulesMISC.add(revoke);
		rulesMISC.add(lock_table);
		rulesMISC.add(truncate_table);
		rulesMISC.add(update_statistics);
		
		ParserRuleContext prcMisc = ListUtils.firstNonNull(rulesMISC);
		
		// A non-null prcMisc makes this the last family that can match before the fallback.
		if(prcMisc != null) {
			// The DDLClause wraps the matched misc rule context and is tagged MISC.
			DDLClause ddl = new DDLClause(prcMisc);
			ddl.setDdlOperation(DDLOperation.MISC);
			return ddl;
		}
		
		
		// Reached only when every family check came back empty, so the node is wrapped whole and
		// setDdlOperation is never called on it.
		return new DDLClause(ctx);
	}

	/**
	 * Wraps a non-null rule context in a DDLClause with no operation set; a null context is handed
	 * to the base visitor's visit instead.
	 */
	public Clause createStandardClause(ParserRuleContext context) {
		if(context != null)
			return new DDLClause(context);
		else
			return super.visit(context);
	}
}
