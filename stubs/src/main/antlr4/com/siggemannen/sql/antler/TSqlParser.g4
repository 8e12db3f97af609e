// Stand-in for the outside T-SQL parser (package com.siggemannen.sql.antler) that the program was
// built against: a Transact-SQL grammar written for this project. Rule, label and alternative
// names are the ones the program's visitors and listeners use.
parser grammar TSqlParser;

options { tokenVocab=TSqlLexer; }

@members {
	/**
	 * A procedure may be called without EXEC only as the first statement of a batch.
	 */
	private boolean atBatchStart() {
		Token previous = _input.LT(-1);
		if (previous == null || previous.getType() == GO) {
			return true;
		}
		Token beforePrevious = _input.LT(-2);
		return previous.getType() == DECIMAL && beforePrevious != null && beforePrevious.getType() == GO;
	}
}

// ---------------------------------------------------------------- script and batches

tsql_file
    : batches+=batch* EOF
    ;

batch
    : go=go_statement                                            #BATCH_GO
    | go_batch=go_batch_statement                                #BATCH_GO_BATCH
    | batch_level=batch_level_statement SEMI* (goes=go_statement | EOF) #BATCH_LEVEL
    | clauses+=sql_clauses+ goes=go_statement?                   #BATCH_STATEMENTS
    ;

batch_level_statement
    : create_or_alter_function  #CREATE_FUNCTION
    | create_or_alter_procedure #CREATE_PROCEDURE
    | create_or_alter_trigger   #CREATE_TRIGGER
    | create_view               #CREATE_VIEW_DEFINITION
    ;

go_statement
    : GO
    ;

go_batch_statement
    : GO DECIMAL
    ;

sql_clauses
    : dml_clause SEMI?
    | another_statement SEMI?
    | cfl_statement SEMI?
    | ddl_clause SEMI?
    | dbcc_special SEMI?
    | dbcc_clause SEMI?
    | backup_statement SEMI?
    | {atBatchStart()}? execute_body_batch SEMI?
    | SEMI
    ;

// ---------------------------------------------------------------- DML

dml_clause
    : merge_statement
    | delete_statement
    | insert_statement
    | select_statement_standalone
    | update_statement
    ;

select_statement_standalone
    : with_expression? select_statement
    ;

select_statement
    : query_expression order_by_clause? for_clause? option_clause?
    ;

query_expression
    : (query_specification | LR_BRACKET query_expression RR_BRACKET) unions+=sql_union*
    ;

sql_union
    : (UNION ALL? | EXCEPT | INTERSECT) (spec=query_specification | LR_BRACKET op=query_expression RR_BRACKET)
    ;

query_specification
    : SELECT allOrDistinct=(ALL | DISTINCT)? top=top_clause?
      columns=select_list
      (INTO into=table_name)?
      (FROM from=table_sources)?
      (WHERE where=search_condition)?
      (GROUP BY groupByAll=ALL? groupBys+=group_by_item (COMMA groupBys+=group_by_item)* (WITH (ROLLUP | CUBE))?)?
      (HAVING having=search_condition)?
    ;

top_clause
    : TOP (top_percent | top_count) (WITH TIES)?
    ;

top_percent
    : percent_constant=(REAL | FLOAT | DECIMAL) PERCENT
    | LR_BRACKET topper_expression=expression RR_BRACKET PERCENT
    ;

top_count
    : count_constant=DECIMAL
    | LR_BRACKET topcount_expression=expression RR_BRACKET
    ;

select_list
    : (selectElement+=select_list_elem | assignElement+=variable_assignment)
      (COMMA (selectElement+=select_list_elem | assignElement+=variable_assignment))*
    ;

select_list_elem
    : expression_elem
    | asterisk
    ;

asterisk
    : (table_name DOT)? alias=STAR
    | table_name DOT
    ;

expression_elem
    : leftAlias=column_alias EQUAL leftAssignment=expression
    | expressionAs=expression as_column_alias?
    ;

variable_assignment
    : LOCAL_ID (EQUAL | assignment_operator) expression
    ;

as_column_alias
    : AS? column_alias
    ;

column_alias
    : id
    | STRING
    ;

group_by_item
    : (ROLLUP | CUBE) LR_BRACKET expression_list RR_BRACKET
    | GROUPING SETS LR_BRACKET grouping_set (COMMA grouping_set)* RR_BRACKET
    | expression
    ;

grouping_set
    : LR_BRACKET expression_list? RR_BRACKET
    | expression
    ;

order_by_clause
    : ORDER BY order_bys+=order_by_expression (COMMA order_bys+=order_by_expression)*
      (OFFSET offset_exp=expression offset_rows=(ROW | ROWS)
        (FETCH fetch_offset=(FIRST | NEXT) fetch_exp=expression fetch_rows=(ROW | ROWS) ONLY)?)?
    ;

order_by_expression
    : order_by=expression (ascending=ASC | descending=DESC)?
    ;

for_clause
    : FOR BROWSE
    | FOR XML (RAW (LR_BRACKET STRING RR_BRACKET)? | AUTO | EXPLICIT | PATH (LR_BRACKET STRING RR_BRACKET)?)
      (COMMA xml_for_option)*
    | FOR JSON (AUTO | PATH) (COMMA json_for_option)*
    ;

xml_for_option
    : TYPE
    | XMLDATA
    | XMLSCHEMA (LR_BRACKET STRING RR_BRACKET)?
    | ELEMENTS (XSINIL | ABSENT)?
    | ROOT (LR_BRACKET STRING RR_BRACKET)?
    | id BASE64
    ;

json_for_option
    : ROOT (LR_BRACKET STRING RR_BRACKET)?
    | INCLUDE_NULL_VALUES
    | WITHOUT_ARRAY_WRAPPER
    ;

option_clause
    : OPTION LR_BRACKET query_option (COMMA query_option)* RR_BRACKET
    ;

query_option
    : OPTIMIZE FOR LR_BRACKET optimize_for_arg (COMMA optimize_for_arg)* RR_BRACKET
    | OPTIMIZE FOR UNKNOWN
    | USE HINT LR_BRACKET STRING (COMMA STRING)* RR_BRACKET
    | USE PLAN STRING
    | (HASH | ORDER | CONCAT | MERGE | LOOP) (GROUP | UNION | JOIN)
    | (KEEP | KEEPFIXED | ROBUST) PLAN
    | FORCE ORDER
    | TABLE HINT LR_BRACKET table_name (COMMA table_hint)* RR_BRACKET
    | id (EQUAL? (constant | id))?
    ;

optimize_for_arg
    : LOCAL_ID (UNKNOWN | EQUAL (constant | NULL))
    ;

with_expression
    : WITH xml_namespaces (COMMA ctes+=common_table_expression)*
    | WITH ctes+=common_table_expression (COMMA ctes+=common_table_expression)*
    ;

xml_namespaces
    : XMLNAMESPACES LR_BRACKET xml_namespace_declaration (COMMA xml_namespace_declaration)* RR_BRACKET
    ;

xml_namespace_declaration
    : STRING AS id
    | DEFAULT STRING
    ;

common_table_expression
    : expression_name=id (LR_BRACKET columns=column_name_list RR_BRACKET)? AS LR_BRACKET select_statement RR_BRACKET
    ;

column_name_list
    : col+=id (COMMA col+=id)*
    ;

column_name_list_with_order
    : col_name_order+=column_name_with_order (COMMA col_name_order+=column_name_with_order)*
    ;

column_name_with_order
    : id (ASC | DESC)?
    ;

// ---------------------------------------------------------------- FROM

table_sources
    : source+=table_source (COMMA source+=table_source)*
    ;

table_source
    : table_source_item_joined
    ;

table_source_item_joined
    : table_source_item joins+=join_part*
    | LR_BRACKET table_source_item_joined RR_BRACKET joins+=join_part*
    ;

table_source_item
    : simple_table_name_source
    | full_table_name_source
    | rowset_function_source
    | derived_table_source
    | change_table_source
    | function_call_source
    | table_variable_source
    | variable_function_source
    | open_json
    | open_xml
    | xml_nodes_source
    | old_function_source
    | openquery_source
    ;

simple_table_name_source
    : table_name_with_hint as_table_alias?
    ;

table_name_with_hint
    : (table_name | unfinished_alias) with_table_hints?
    ;

unfinished_alias
    : (id DOT)? tablename=id DOT
    ;

full_table_name_source
    : full_table_name as_table_alias?
    ;

rowset_function_source
    : rowset_function as_table_alias? column_alias_list?
    ;

derived_table_source
    : derived_table as_table_alias_without_hints? column_alias_list?
    ;

change_table_source
    : change_table as_table_alias?
    ;

function_call_source
    : function_call as_table_alias_without_hints? column_alias_list?
    ;

table_variable_source
    : loc_id=LOCAL_ID as_table_alias?
    ;

variable_function_source
    : loc_id_call=LOCAL_ID DOT loc_fcall=function_call as_table_alias? column_alias_list?
    ;

xml_nodes_source
    : nodes_method as_table_alias_without_hints? column_alias_list?
    ;

old_function_source
    : DOUBLE_COLON oldstyle_fcall=function_call as_table_alias_without_hints?
    ;

openquery_source
    : OPENQUERY LR_BRACKET id COMMA STRING RR_BRACKET as_table_alias?
    ;

open_json
    : OPENJSON LR_BRACKET expression (COMMA expression)? RR_BRACKET json_declaration? as_table_alias_without_hints?
    ;

json_declaration
    : WITH LR_BRACKET json_col+=json_column_declaration (COMMA json_col+=json_column_declaration)* RR_BRACKET
    ;

json_column_declaration
    : column_declaration
    ;

open_xml
    : OPENXML LR_BRACKET expression COMMA expression (COMMA expression)? RR_BRACKET
      (WITH LR_BRACKET schema_declaration RR_BRACKET | WITH table_name)? as_table_alias?
    ;

schema_declaration
    : xml_col+=column_declaration (COMMA xml_col+=column_declaration)*
    ;

column_declaration
    : id data_type (STRING | AS id)?
    ;

derived_table
    : table_value_constructor
    | LR_BRACKET select_statement RR_BRACKET
    | LR_BRACKET table_value_constructor RR_BRACKET
    ;

table_value_constructor
    : VALUES LR_BRACKET exps+=expression_list RR_BRACKET (COMMA LR_BRACKET exps+=expression_list RR_BRACKET)*
    ;

change_table
    : CHANGETABLE LR_BRACKET (change_table_changes | change_table_version) RR_BRACKET
    ;

change_table_changes
    : CHANGES changetable=table_name COMMA changesid=(NULL | DECIMAL | LOCAL_ID)
    ;

change_table_version
    : VERSION versiontable=table_name COMMA LR_BRACKET full_column_name_list RR_BRACKET COMMA
      LR_BRACKET pk_values+=select_list_elem (COMMA pk_values+=select_list_elem)* RR_BRACKET
    ;

rowset_function
    : OPENROWSET LR_BRACKET BULK? rowset_argument (COMMA rowset_argument)* RR_BRACKET
    | OPENDATASOURCE LR_BRACKET STRING COMMA STRING RR_BRACKET (DOT id?)+
    ;

rowset_argument
    : STRING (SEMI STRING)*
    | full_table_name
    | id EQUAL (constant | id)
    ;

rowset_function_limited
    : OPENQUERY LR_BRACKET id COMMA STRING RR_BRACKET
    | OPENDATASOURCE LR_BRACKET STRING COMMA STRING RR_BRACKET (DOT id?)+
    ;

join_part
    : join_on
    | cross_join
    | apply
    | pivot
    | unpivot
    ;

join_on
    : (inner=INNER | join_type=(LEFT | RIGHT | FULL) OUTER?)? join_hint=(LOOP | HASH | MERGE | REMOTE)?
      JOIN source=table_source_item ON cond=search_condition?
    ;

cross_join
    : CROSS JOIN table_source_item
    ;

apply
    : apply_style=(CROSS | OUTER) APPLY source=table_source_item
    ;

pivot
    : PIVOT pivot_clause as_table_alias?
    ;

pivot_clause
    : LR_BRACKET aggregate_windowed_function FOR full_column_name IN column_alias_list RR_BRACKET
    ;

unpivot
    : UNPIVOT unpivot_clause as_table_alias?
    ;

unpivot_clause
    : LR_BRACKET unpivot_value=id FOR unpivot_column=id IN LR_BRACKET full_column_name_list RR_BRACKET RR_BRACKET
    ;

full_column_name_list
    : column+=full_column_name (COMMA column+=full_column_name)*
    ;

as_table_alias
    : AS? table_alias
    ;

table_alias
    : id with_table_hints?
    ;

as_table_alias_without_hints
    : AS? id
    ;

column_alias_list
    : LR_BRACKET alias+=id (COMMA alias+=id)* RR_BRACKET
    ;

with_table_hints
    : WITH? LR_BRACKET hint+=table_hint (COMMA? hint+=table_hint)* RR_BRACKET
    ;

insert_with_table_hints
    : WITH LR_BRACKET table_hint (COMMA? table_hint)* RR_BRACKET
    ;

table_hint
    : NOEXPAND
    | INDEX (LR_BRACKET index_value (COMMA index_value)* RR_BRACKET | EQUAL index_value)
    | FORCESEEK (LR_BRACKET index_value LR_BRACKET id (COMMA id)* RR_BRACKET RR_BRACKET)?
    | SPATIAL_WINDOW_MAX_CELLS EQUAL DECIMAL
    | FORCESCAN
    | HOLDLOCK
    | NOLOCK
    | NOWAIT
    | PAGLOCK
    | READCOMMITTED
    | READCOMMITTEDLOCK
    | READPAST
    | READUNCOMMITTED
    | REPEATABLEREAD
    | ROWLOCK
    | SERIALIZABLE
    | SNAPSHOT
    | TABLOCK
    | TABLOCKX
    | UPDLOCK
    | XLOCK
    | KEEPIDENTITY
    | KEEPDEFAULTS
    | IGNORE_CONSTRAINTS
    | IGNORE_TRIGGERS
    ;

index_value
    : id
    | DECIMAL
    ;

// ---------------------------------------------------------------- INSERT / UPDATE / DELETE / MERGE

insert_statement
    : with_expression?
      INSERT (TOP LR_BRACKET expression RR_BRACKET PERCENT?)?
      INTO? (insert_object=ddl_object | insert_rowset=rowset_function_limited)
      insert_with_table_hints?
      insert_column_list?
      output_clause*
      ( insert_statement_value
      | query_specification unions+=sql_union* order_by_clause*
      )
      for_clause? option_clause?
    ;

insert_column_list
    : LR_BRACKET insert_cols=insert_column_name_list? RR_BRACKET
    ;

insert_column_name_list
    : cols+=insert_column_id (COMMA cols+=insert_column_id)*
    ;

insert_column_id
    : (id DOT)* actual_id=id
    ;

insert_statement_value
    : derived_table
    | execute_statement
    | DEFAULT VALUES
    ;

delete_statement
    : with_expression?
      DELETE (TOP LR_BRACKET expression RR_BRACKET PERCENT? | TOP DECIMAL)?
      FROM? delete_statement_from
      insert_with_table_hints?
      output_clause*
      (FROM table_sources)?
      (WHERE (where=search_condition | CURRENT OF GLOBAL? cursor_name))?
      option_clause?
    ;

delete_statement_from
    : ddl_object
    | rowset_function_limited
    | table_alias
    ;

update_statement
    : with_expression?
      UPDATE (TOP LR_BRACKET expression RR_BRACKET PERCENT?)?
      (ddl_object | rowset_function_limited)?
      insert_with_table_hints?
      SET update_element+=update_elem (COMMA update_element+=update_elem)*
      output_clause*
      (FROM table_sources)?
      (WHERE (where=search_condition | CURRENT OF GLOBAL? cursor_name))?
      option_clause?
    ;

update_elem
    : LOCAL_ID EQUAL full_column_name (EQUAL | assignment_operator) expression
    | set_element_left_side (EQUAL | assignment_operator) expression
    | udt_column_name=id DOT id LR_BRACKET expression_list? RR_BRACKET
    | unfinished_set_element
    ;

set_element_left_side
    : LOCAL_ID
    | full_column_name
    ;

unfinished_set_element
    : set_element_left_side EQUAL?
    ;

output_clause
    : OUTPUT output_value+=output_dml_list_elem (COMMA output_value+=output_dml_list_elem)*
      (INTO ddl_object (LR_BRACKET column_name_list RR_BRACKET)?)?
    ;

output_dml_list_elem
    : expression as_column_alias?
    | asterisk
    ;

merge_statement
    : with_expression?
      MERGE (TOP LR_BRACKET expression RR_BRACKET PERCENT?)?
      INTO? ddl_object insert_with_table_hints? as_table_alias?
      USING merge_using
      when_matches+
      output_clause*
      option_clause?
    ;

merge_using
    : table_sources ON search_condition
    ;

when_matches
    : when_match
    | when_not_match_target
    | when_not_match_source
    ;

when_match
    : WHEN MATCHED (AND search_condition)? THEN merge_matched
    ;

when_not_match_target
    : WHEN NOT MATCHED (BY TARGET)? (AND search_condition)? THEN merge_not_matched
    ;

when_not_match_source
    : WHEN NOT MATCHED BY SOURCE (AND search_condition)? THEN merge_matched
    ;

merge_matched
    : UPDATE SET update_element_merge+=update_elem (COMMA update_element_merge+=update_elem)*
    | DELETE
    ;

merge_not_matched
    : INSERT (LR_BRACKET column_name_list RR_BRACKET)? (table_value_constructor | DEFAULT VALUES)
    ;

ddl_object
    : full_table_name
    | LOCAL_ID
    ;

// ---------------------------------------------------------------- control flow

cfl_statement
    : try_catch_statement
    | block_statement
    | break_statement
    | continue_statement
    | goto_statement
    | if_statement
    | print_statement
    | raiseerror_statement
    | return_statement
    | throw_statement
    | waitfor_statement
    | while_statement
    ;

block_statement
    : BEGIN SEMI? sql_clauses* END
    ;

break_statement
    : BREAK
    ;

continue_statement
    : CONTINUE
    ;

goto_statement
    : GOTO id
    | id COLON
    ;

if_statement
    : IF if_condition=search_condition if_clause=sql_clauses (ELSE else_clause=sql_clauses)?
    ;

print_statement
    : PRINT expression (COMMA LOCAL_ID)*
    ;

raiseerror_statement
    : RAISERROR LR_BRACKET expression (COMMA expression)* RR_BRACKET (WITH id (COMMA id)*)?
    | RAISERROR DECIMAL (STRING | LOCAL_ID) (COMMA (constant | LOCAL_ID | NULL))*
    ;

return_statement
    : RETURN expression?
    ;

throw_statement
    : THROW (expression COMMA expression COMMA expression)?
    ;

try_catch_statement
    : BEGIN TRY SEMI? sql_clauses* END TRY SEMI? BEGIN CATCH SEMI? sql_clauses* END CATCH
    ;

waitfor_statement
    : WAITFOR (DELAY | TIME) expression
    | WAITFOR LR_BRACKET receive_statement RR_BRACKET (COMMA? TIMEOUT expression)?
    ;

while_statement
    : WHILE search_condition (break_statement | continue_statement | sql_clauses)
    ;

// ---------------------------------------------------------------- other statements

another_statement
    : declare_statement
    | cursor_statement
    | execute_as_statement
    | execute_statement
    | set_statement
    | transaction_statement
    | use_statement
    | conversation_statement
    | key_statement
    | bulk_insert_statement
    | restore_statement
    | kill_statement
    | checkpoint_statement
    | reconfigure_statement
    | shutdown_statement
    | setuser_statement
    | revert_statement
    ;

declare_statement
    : DECLARE LOCAL_ID AS? (table_type_definition | xml_type_definition)
    | DECLARE declare_local (COMMA declare_local)*
    ;

declare_local
    : LOCAL_ID AS? (data_type (EQUAL expression)? | CURSOR)
    ;

table_type_definition
    : TABLE LR_BRACKET column_def_table_constraints RR_BRACKET
    ;

xml_type_definition
    : XML LR_BRACKET (CONTENT | DOCUMENT)? simple_name RR_BRACKET
    ;

cursor_statement
    : declare_cursor
    | fetch_cursor
    | OPEN GLOBAL? cursor_name
    | CLOSE GLOBAL? cursor_name
    | DEALLOCATE GLOBAL? CURSOR? cursor_name
    ;

declare_cursor
    : DECLARE cursor_name
      ( CURSOR declare_set_cursor_common (FOR UPDATE (OF column_name_list)?)?
      | (SEMI_SENSITIVE | INSENSITIVE)? SCROLL? CURSOR FOR cursorselect=select_statement_standalone
        (FOR (READ ONLY | UPDATE (OF column_name_list)?))?
      )
    ;

declare_set_cursor_common
    : cursor_option* FOR cursorselect=select_statement_standalone
    ;

cursor_option
    : LOCAL
    | GLOBAL
    | FORWARD_ONLY
    | SCROLL
    | STATIC
    | KEYSET
    | DYNAMIC
    | FAST_FORWARD
    | READ_ONLY
    | SCROLL_LOCKS
    | OPTIMISTIC
    | TYPE_WARNING
    ;

fetch_cursor
    : FETCH ((NEXT | PRIOR | FIRST | LAST | (ABSOLUTE | RELATIVE) expression)? FROM)? GLOBAL? cursor_name
      (INTO cursor_target)?
    ;

cursor_target
    : loc_id+=LOCAL_ID (COMMA loc_id+=LOCAL_ID)*
    ;

cursor_name
    : id
    | LOCAL_ID
    ;

execute_statement
    : EXECUTE execute_body
    ;

execute_body
    : (return_status=LOCAL_ID EQUAL)? (func_proc_name_server_database_schema | spName=LOCAL_ID)
      execute_statement_arg? (WITH execute_option (COMMA execute_option)*)?
    | dyn_paren_start=LR_BRACKET exec_string+=primitive_expression (PLUS exec_string+=primitive_expression)* RR_BRACKET
      (AS (LOGIN | USER) EQUAL STRING)? (AT_KEYWORD id)?
    ;

execute_option
    : RECOMPILE
    | RESULT SETS (UNDEFINED | NONE)
    | RESULT SETS LR_BRACKET result_set_definition (COMMA result_set_definition)* RR_BRACKET
    ;

result_set_definition
    : LR_BRACKET column_declaration (COMMA column_declaration)* RR_BRACKET
    ;

execute_body_batch
    : func_proc_name_server_database_schema execute_statement_arg?
    ;

execute_statement_arg
    : execute_statement_arg_named_or_unnamed (COMMA execute_statement_arg_named_or_unnamed)* trailer=COMMA?
    ;

execute_statement_arg_named_or_unnamed
    : execute_statement_arg_named
    | execute_statement_arg_unnamed
    ;

execute_statement_arg_named
    : name=LOCAL_ID EQUAL value=execute_parameter
    ;

execute_statement_arg_unnamed
    : value=execute_parameter
    ;

execute_parameter
    : (constant | LOCAL_ID | id | DEFAULT | NULL) (OUT | OUTPUT)?
    ;

execute_as_statement
    : EXECUTE AS (CALLER | SELF | OWNER | (LOGIN | USER) EQUAL STRING) (WITH (NO REVERT | COOKIE INTO LOCAL_ID))?
    ;

set_statement
    : SET LOCAL_ID (DOT member_name=id)? EQUAL expression
    | SET LOCAL_ID assignment_operator expression
    | SET LOCAL_ID EQUAL CURSOR declare_set_cursor_common
    | SET LOCAL_ID DOT set_special
    | SET set_special
    ;

set_special
    : modify_method
    | TRANSACTION ISOLATION LEVEL (READ UNCOMMITTED | READ COMMITTED | REPEATABLE READ | SNAPSHOT | SERIALIZABLE)
    | IDENTITY_INSERT table_name (ON | OFF)
    | STATISTICS id (COMMA id)* (ON | OFF)
    | ROWCOUNT (DECIMAL | LOCAL_ID)
    | TEXTSIZE (DECIMAL | LOCAL_ID)
    | OFFSETS id (COMMA id)* (ON | OFF)
    | id (COMMA id)* (ON | OFF)
    | id (constant | id | LOCAL_ID)
    ;

transaction_statement
    : BEGIN DISTRIBUTED TRANSACTION (id | LOCAL_ID)?
    | BEGIN TRANSACTION ((id | LOCAL_ID) (WITH MARK STRING?)?)?
    | COMMIT (TRANSACTION ((id | LOCAL_ID) (WITH LR_BRACKET DELAYED_DURABILITY EQUAL (ON | OFF) RR_BRACKET)?)? | WORK)?
    | ROLLBACK (TRANSACTION (id | LOCAL_ID)? | WORK)?
    | SAVE TRANSACTION (id | LOCAL_ID)
    ;

use_statement
    : USE id
    ;

conversation_statement
    : BEGIN DIALOG CONVERSATION? LOCAL_ID FROM SERVICE id TO SERVICE STRING (COMMA (STRING | LOCAL_ID))?
      (ON CONTRACT id)? (WITH generic_option (COMMA generic_option)*)?
    | END CONVERSATION LOCAL_ID (WITH (ERROR EQUAL expression DESCRIPTION EQUAL expression | CLEANUP))?
    | SEND ON CONVERSATION (LOCAL_ID | LR_BRACKET LOCAL_ID (COMMA LOCAL_ID)* RR_BRACKET)
      (MESSAGE TYPE id)? (LR_BRACKET expression RR_BRACKET)?
    | GET CONVERSATION GROUP LOCAL_ID FROM full_table_name
    | receive_statement
    ;

receive_statement
    : RECEIVE (ALL | DISTINCT)? top_clause? select_list FROM full_table_name (INTO LOCAL_ID)? (WHERE search_condition)?
    ;

key_statement
    : OPEN MASTER KEY DECRYPTION BY PASSWORD EQUAL STRING
    | OPEN SYMMETRIC KEY id DECRYPTION BY ddl_tail
    | CLOSE MASTER KEY
    | CLOSE SYMMETRIC KEY id
    | CLOSE ALL SYMMETRIC KEYS
    ;

bulk_insert_statement
    : BULK INSERT table_name FROM STRING (WITH LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET)?
    ;

restore_statement
    : RESTORE ddl_tail
    ;

kill_statement
    : KILL (DECIMAL | STRING | LOCAL_ID | id) (WITH id)?
    ;

checkpoint_statement
    : CHECKPOINT DECIMAL?
    ;

reconfigure_statement
    : RECONFIGURE (WITH OVERRIDE)?
    ;

shutdown_statement
    : SHUTDOWN (WITH NOWAIT)?
    ;

setuser_statement
    : SETUSER STRING?
    ;

revert_statement
    : REVERT (LR_BRACKET WITH COOKIE EQUAL LOCAL_ID RR_BRACKET)?
    ;

backup_statement
    : BACKUP ddl_tail
    ;

dbcc_special
    : DBCC SHRINKLOG (LR_BRACKET SIZE EQUAL (constant | id | DEFAULT) RR_BRACKET)? (WITH id)?
    ;

dbcc_clause
    : DBCC id (LR_BRACKET expression_list? RR_BRACKET)? (WITH id (COMMA id)*)?
    ;

// ---------------------------------------------------------------- procedures, functions, triggers, views

create_or_alter_procedure
    : (CREATE (OR ALTER)? | ALTER) PROCEDURE procName=func_proc_name_schema (SEMI DECIMAL)?
      ( LR_BRACKET params+=procedure_param (COMMA params+=procedure_param)* RR_BRACKET
      | params+=procedure_param (COMMA params+=procedure_param)*
      | LR_BRACKET RR_BRACKET
      )?
      (WITH procedure_option (COMMA procedure_option)*)?
      (FOR REPLICATION)?
      AS (EXTERNAL NAME id DOT id DOT id | sql_clauses*)
    ;

procedure_option
    : ENCRYPTION
    | RECOMPILE
    | NATIVE_COMPILATION
    | SCHEMABINDING
    | EXECUTE AS (CALLER | SELF | OWNER | STRING)
    ;

procedure_param
    : LOCAL_ID AS? data_type VARYING? (EQUAL procedure_param_default)? (OUT | OUTPUT | READONLY)? (NOT? NULL)?
    ;

procedure_param_default
    : constant
    | NULL
    | id
    ;

create_or_alter_function
    : (CREATE (OR ALTER)? | ALTER) FUNCTION funcName=func_proc_name_schema
      LR_BRACKET (param+=procedure_param (COMMA param+=procedure_param)*)? RR_BRACKET
      (func_body_returns_select | func_body_returns_table | func_body_returns_scalar) SEMI?
    ;

func_body_returns_select
    : RETURNS TABLE (WITH function_option (COMMA function_option)*)? AS? RETURN select_statement_standalone
    ;

func_body_returns_table
    : RETURNS LOCAL_ID table_type_definition (WITH function_option (COMMA function_option)*)? AS? func_body_nested
    ;

func_body_nested
    : BEGIN SEMI? sql_clauses* END
    ;

func_body_returns_scalar
    : RETURNS data_type (WITH function_option (COMMA function_option)*)? AS? func_body_nested_scalar
    ;

func_body_nested_scalar
    : BEGIN SEMI? sql_clauses*? (RETURN ret=expression SEMI? | func_body_nested_scalar SEMI?) END
    | BEGIN SEMI? sql_clauses* END
    ;

function_option
    : ENCRYPTION
    | SCHEMABINDING
    | RETURNS NULL ON NULL INPUT
    | CALLED ON NULL INPUT
    | INLINE EQUAL (ON | OFF)
    | EXECUTE AS (CALLER | SELF | OWNER | STRING)
    ;

create_or_alter_trigger
    : create_or_alter_dml_trigger
    | create_or_alter_ddl_trigger
    ;

create_or_alter_dml_trigger
    : (CREATE (OR ALTER)? | ALTER) TRIGGER trig_name=simple_name ON table=table_name
      (WITH trigger_option (COMMA trigger_option)*)?
      (FOR | AFTER | INSTEAD OF) dml_trigger_operation (COMMA dml_trigger_operation)*
      (WITH APPEND)? (NOT FOR REPLICATION)?
      AS sql_clauses*
    ;

create_or_alter_ddl_trigger
    : (CREATE (OR ALTER)? | ALTER) TRIGGER trig_name=simple_name ON (ALL SERVER | DATABASE)
      (WITH trigger_option (COMMA trigger_option)*)?
      (FOR | AFTER) id (COMMA id)*
      AS sql_clauses*
    ;

trigger_option
    : ENCRYPTION
    | NATIVE_COMPILATION
    | SCHEMABINDING
    | EXECUTE AS (CALLER | SELF | OWNER | STRING)
    ;

dml_trigger_operation
    : INSERT
    | UPDATE
    | DELETE
    ;

create_view
    : (CREATE (OR ALTER)? | ALTER) VIEW simple_name (LR_BRACKET column_name_list RR_BRACKET)?
      (WITH view_attribute (COMMA view_attribute)*)?
      AS select_statement_standalone (WITH CHECK OPTION)? SEMI?
    ;

view_attribute
    : ENCRYPTION
    | SCHEMABINDING
    | VIEW_METADATA
    ;

// ---------------------------------------------------------------- DDL

ddl_clause
    : create_table
    | alter_table
    | create_index
    | alter_index
    | drop_table
    | truncate_table
    | drop_procedure
    | drop_function
    | drop_view
    | drop_trigger
    | drop_index
    | drop_type
    | drop_synonym
    | drop_sequence
    | drop_schema
    | drop_user
    | drop_statistics
    | drop_statistics_name_azure_dw_and_pdw
    | drop_database_audit_specification
    | drop_database_encryption_key
    | drop_database_scoped_credential
    | drop_database
    | create_type
    | create_synonym
    | create_sequence
    | alter_sequence
    | create_schema
    | create_schema_azure_sql_dw_and_pdw
    | alter_schema_sql
    | alter_schema_azure_sql_dw_and_pdw
    | create_statistics
    | update_statistics
    | create_xml_index
    | create_spatial_index
    | create_fulltext_index
    | create_partition_function
    | alter_partition_function
    | create_partition_scheme
    | alter_partition_scheme
    | create_rule
    | create_user
    | alter_user
    | alter_user_azure_sql
    | create_db_role
    | alter_db_role
    | create_login_sql_server
    | create_login_azure_sql
    | create_login_pdw
    | alter_login_sql_server
    | alter_login_azure_sql
    | alter_login_azure_sql_dw_and_pdw
    | create_server_role
    | alter_server_role
    | alter_server_role_pdw
    | create_application_role
    | alter_application_role
    | grant
    | revoke
    | deny_statement
    | alter_authorization
    | alter_authorization_for_sql_database
    | alter_authorization_for_azure_dw
    | alter_authorization_for_parallel_dw
    | enable_trigger
    | disable_trigger
    | lock_table
    | create_database
    | alter_database_scoped_configuration
    | alter_database
    | create_assembly
    | alter_assembly
    | create_asymmetric_key
    | alter_asymmetric_key
    | create_symmetric_key
    | alter_symmetric_key
    | alter_certificate
    | create_certificate
    | create_column_encryption_key
    | alter_column_encryption_key
    | create_column_master_key
    | create_credential
    | alter_credential
    | create_cryptographic_provider
    | alter_cryptographic_provider
    | create_master_key_sql_server
    | create_master_key_azure_sql
    | alter_master_key_sql_server
    | alter_master_key_azure_sql
    | alter_service_master_key
    | alter_service
    | create_service
    | create_event_notification
    | create_or_alter_event_session
    | create_or_alter_broker_priority
    | create_remote_service_binding
    | alter_remote_service_binding
    | create_route
    | create_queue
    | alter_queue
    | create_contract
    | create_message_type
    | alter_message_type
    | alter_endpoint
    | alter_availability_group
    | create_external_data_source
    | alter_external_data_source
    | create_external_library
    | alter_external_library
    | create_external_resource_pool
    | alter_external_resource_pool
    | create_resource_pool
    | alter_resource_governor
    | create_workload_group
    | alter_workload_group
    | create_fulltext_catalog
    | alter_fulltext_catalog
    | create_fulltext_stoplist
    | alter_fulltext_stoplist
    | create_search_property_list
    | create_security_policy
    | create_server_audit_specification
    | alter_server_audit_specification
    | create_server_audit
    | alter_server_audit
    | alter_server_configuration
    | create_xml_schema_collection
    | add_signature
    | drop_aggregate
    | drop_application_role
    | drop_assembly
    | drop_asymmetric_key
    | drop_availability_group
    | drop_broker_priority
    | drop_certificate
    | drop_column_encryption_key
    | drop_column_master_key
    | drop_contract
    | drop_credential
    | drop_cryptograhic_provider
    | drop_db_role
    | drop_default
    | drop_endpoint
    | drop_event_notifications
    | drop_event_session
    | drop_external_data_source
    | drop_external_file_format
    | drop_external_library
    | drop_external_resource_pool
    | drop_external_table
    | drop_fulltext_catalog
    | drop_fulltext_index
    | drop_fulltext_stoplist
    | drop_login
    | drop_master_key
    | drop_message_type
    | drop_partition_function
    | drop_partition_scheme
    | drop_queue
    | drop_remote_service_binding
    | drop_resource_pool
    | drop_route
    | drop_rule
    | drop_search_property_list
    | drop_security_policy
    | drop_server_audit_specification
    | drop_server_audit
    | drop_server_role
    | drop_service
    | drop_signature
    | drop_symmetric_key
    | drop_workload_group
    | drop_xml_schema_collection
    ;

// Options of the rarely written DDL statements: a balanced run of words, values and brackets that
// stops before anything that starts a new statement.
ddl_tail
    : ddl_tail_word ddl_tail_item*
    ;

ddl_tail_item
    : ddl_tail_word
    | EQUAL | DOT | COMMA | DOUBLE_COLON | STAR | MINUS | PLUS | GREATER | LESS | COLON
    ;

ddl_tail_word
    : id
    | constant
    | LOCAL_ID
    | VALUES | ANY | RECONFIGURE
    | ON | OFF | TO | FROM | WITH | FOR | AS | AUTHORIZATION | COLLATE | ADD | NULL | DEFAULT | FILE | KEY | PRIMARY
    | ALL | NOT | BY | IN | OF | PERCENT | DISK | COLUMN | SCHEMA | DATABASE | TABLE | USER | PUBLIC
    | WHERE | AND | OR | IDENTITY | INDEX | EXTERNAL | CURRENT | READ | RULE | CHECK | UNIQUE | FUNCTION
    | PROCEDURE | VIEW | TRIGGER | TRANSACTION | CURSOR | LEFT | RIGHT | FULL | OPTION | PLAN | ORDER
    | ROLLBACK (IMMEDIATE | AFTER)
    | LR_BRACKET ddl_tail? RR_BRACKET
    ;

generic_option
    : (id | FILLFACTOR) (EQUAL generic_value)?
    ;

generic_value
    : ON (LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET)?
    | OFF
    | constant
    | NULL
    | DEFAULT
    | LOCAL_ID
    | full_table_name
    | LR_BRACKET (generic_option (COMMA generic_option)* | expression_list)? RR_BRACKET
    ;

with_generic_options
    : WITH LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET
    ;

create_table
    : CREATE TABLE table_name (AS (NODE | EDGE))?
      LR_BRACKET column_def_table_constraints RR_BRACKET
      ( ON (id | PRIMARY | DEFAULT) (LR_BRACKET id RR_BRACKET)?
      | TEXTIMAGE_ON (id | PRIMARY | DEFAULT)
      | FILESTREAM_ON (id | PRIMARY | DEFAULT)
      | with_generic_options
      )*
    ;

column_def_table_constraints
    : column_def_table_constraint (COMMA column_def_table_constraint)* COMMA?
    ;

column_def_table_constraint
    : column_definition
    | materialized_column_definition
    | table_constraint
    | table_index
    | PERIOD FOR SYSTEM_TIME LR_BRACKET id COMMA id RR_BRACKET
    ;

column_definition
    : colname=id
      ( data_type null_or_default* (column_identity null_or_default*)?
      | AS computed_exp=expression PERSISTED? null_notnull? null_or_default*
      )
    ;

materialized_column_definition
    : colname=id AS colexpression=expression (MATERIALIZED | NOT MATERIALIZED)
    ;

column_identity
    : IDENTITY (LR_BRACKET (PLUS | MINUS)? DECIMAL COMMA (PLUS | MINUS)? DECIMAL RR_BRACKET)? (NOT FOR REPLICATION)?
    ;

null_notnull
    : NOT? NULL
    ;

null_or_default
    : null_notnull
    | (CONSTRAINT id)? DEFAULT expression (WITH VALUES)?
    | (CONSTRAINT id)? (PRIMARY KEY | UNIQUE) clustered? (WITH FILLFACTOR EQUAL DECIMAL | with_generic_options)?
      (ON (id | PRIMARY | DEFAULT) (LR_BRACKET id RR_BRACKET)?)?
    | (CONSTRAINT id)? CHECK (NOT FOR REPLICATION)? LR_BRACKET search_condition RR_BRACKET
    | (CONSTRAINT id)? (FOREIGN KEY)? REFERENCES table_name (LR_BRACKET column_name_list RR_BRACKET)?
      foreign_key_action* (NOT FOR REPLICATION)?
    | COLLATE id
    | ROWGUIDCOL
    | SPARSE
    | FILESTREAM
    | HIDDEN_KEYWORD
    | GENERATED ALWAYS AS (ROW | TRANSACTION_ID | SEQUENCE_NUMBER) (START | END) HIDDEN_KEYWORD?
    | MASKED WITH LR_BRACKET FUNCTION EQUAL STRING RR_BRACKET
    | ENCRYPTED WITH LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET
    | NOT FOR REPLICATION
    ;

foreign_key_action
    : ON (DELETE | UPDATE) (NO ACTION | CASCADE | SET NULL | SET DEFAULT)
    ;

table_constraint
    : (CONSTRAINT id)?
      ( (PRIMARY KEY | UNIQUE) clustered? LR_BRACKET column_name_list_with_order RR_BRACKET
        (WITH FILLFACTOR EQUAL DECIMAL | with_generic_options)?
        (ON (id | PRIMARY | DEFAULT) (LR_BRACKET id RR_BRACKET)?)?
      | CHECK (NOT FOR REPLICATION)? LR_BRACKET search_condition RR_BRACKET
      | FOREIGN KEY LR_BRACKET column_name_list RR_BRACKET REFERENCES table_name
        (LR_BRACKET column_name_list RR_BRACKET)? foreign_key_action* (NOT FOR REPLICATION)?
      | DEFAULT expression FOR id (WITH VALUES)?
      )
    ;

table_index
    : INDEX id UNIQUE? clustered? COLUMNSTORE? (LR_BRACKET column_name_list_with_order RR_BRACKET)?
      (INCLUDE LR_BRACKET column_name_list RR_BRACKET)? (WHERE search_condition)? with_generic_options?
      (ON (id | PRIMARY | DEFAULT) (LR_BRACKET id RR_BRACKET)?)?
    ;

clustered
    : CLUSTERED
    | NONCLUSTERED
    ;

alter_table
    : ALTER TABLE main_object=table_name
      ( (WITH (CHECK | NOCHECK))? ADD column_def_table_constraint (COMMA column_def_table_constraint)*
      | ALTER COLUMN column_definition
      | ALTER COLUMN id (ADD | DROP) (ROWGUIDCOL | PERSISTED | NOT FOR REPLICATION | SPARSE | HIDDEN_KEYWORD | MASKED)
      | DROP alter_table_drop_item (COMMA alter_table_drop_item)*
      | (WITH (CHECK | NOCHECK))? (CHECK | NOCHECK) CONSTRAINT (ALL | id (COMMA id)*)
      | (ENABLE | DISABLE) TRIGGER (ALL | id (COMMA id)*)
      | (ENABLE | DISABLE) CHANGE_TRACKING (WITH LR_BRACKET generic_option RR_BRACKET)?
      | SWITCH (PARTITION expression)? TO table_name (PARTITION expression)?
      | SET LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET
      | REBUILD (PARTITION EQUAL (ALL | DECIMAL))? with_generic_options?
      )
    ;

alter_table_drop_item
    : COLUMN (IF EXISTS)? id (COMMA id)*
    | CONSTRAINT? (IF EXISTS)? id (WITH LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET)?
    | PERIOD FOR SYSTEM_TIME
    ;

create_index
    : CREATE UNIQUE? clustered? COLUMNSTORE? INDEX index_name=id ON index_table_name=table_name
      (LR_BRACKET column_name_index=column_name_list_with_order RR_BRACKET)?
      (INCLUDE LR_BRACKET column_name_include=column_name_list RR_BRACKET)?
      (WHERE search_condition)?
      (WITH FILLFACTOR EQUAL DECIMAL | with_generic_options)?
      (ON (id | PRIMARY | DEFAULT) (LR_BRACKET id RR_BRACKET)?)?
      (FILESTREAM_ON (id | DEFAULT))?
    ;

alter_index
    : ALTER INDEX (id | ALL) ON table_name
      ( REBUILD (PARTITION EQUAL (ALL | DECIMAL))? with_generic_options?
      | REORGANIZE (PARTITION EQUAL DECIMAL)? with_generic_options?
      | DISABLE
      | SET LR_BRACKET generic_option (COMMA generic_option)* RR_BRACKET
      | RESUME with_generic_options?
      | PAUSE
      | ABORT
      )
    ;

drop_table
    : DROP TABLE (IF EXISTS)? table_name (COMMA table_name)*
    ;

truncate_table
    : TRUNCATE TABLE table_name (WITH LR_BRACKET PARTITIONS LR_BRACKET expression_list RR_BRACKET RR_BRACKET)?
    ;

drop_procedure
    : DROP PROCEDURE (IF EXISTS)? func_proc_name_schema (COMMA func_proc_name_schema)*
    ;

drop_function
    : DROP FUNCTION (IF EXISTS)? func_proc_name_schema (COMMA func_proc_name_schema)*
    ;

drop_view
    : DROP VIEW (IF EXISTS)? simple_name (COMMA simple_name)*
    ;

drop_trigger
    : DROP TRIGGER (IF EXISTS)? simple_name (COMMA simple_name)* (ON (DATABASE | ALL SERVER))?
    ;

drop_index
    : DROP INDEX (IF EXISTS)? drop_index_item (COMMA drop_index_item)*
    ;

drop_index_item
    : id ON table_name with_generic_options?
    | table_name
    ;

drop_type
    : DROP TYPE (IF EXISTS)? simple_name
    ;

drop_synonym
    : DROP SYNONYM (IF EXISTS)? simple_name
    ;

drop_sequence
    : DROP SEQUENCE (IF EXISTS)? table_name (COMMA table_name)*
    ;

drop_schema
    : DROP SCHEMA (IF EXISTS)? id
    ;

drop_user
    : DROP USER (IF EXISTS)? id
    ;

drop_statistics
    : DROP STATISTICS table_name (COMMA table_name)*
    ;

drop_statistics_name_azure_dw_and_pdw
    : DROP STATISTICS table_name
    ;

drop_database
    : DROP DATABASE (IF EXISTS)? database_name_or_database_snapshot_name=id (COMMA id)*
    ;

drop_database_audit_specification
    : DROP DATABASE AUDIT SPECIFICATION id
    ;

drop_database_encryption_key
    : DROP DATABASE ENCRYPTION KEY
    ;

drop_database_scoped_credential
    : DROP DATABASE SCOPED CREDENTIAL id
    ;

create_type
    : CREATE TYPE simple_name
      ( FROM data_type null_notnull?
      | AS TABLE LR_BRACKET column_def_table_constraints RR_BRACKET with_generic_options?
      | EXTERNAL NAME id (DOT id)*
      )
    ;

create_synonym
    : CREATE SYNONYM simple_name FOR full_table_name
    ;

create_sequence
    : CREATE SEQUENCE table_name (AS data_type)? sequence_option*
    ;

alter_sequence
    : ALTER SEQUENCE table_name sequence_option*
    ;

sequence_option
    : START WITH constant
    | RESTART (WITH constant)?
    | INCREMENT BY constant
    | (MINVALUE | MAXVALUE) constant
    | NO (MINVALUE | MAXVALUE | CYCLE | CACHE)
    | CYCLE
    | CACHE constant?
    ;

create_schema
    : CREATE SCHEMA (id (AUTHORIZATION id)? | AUTHORIZATION id)
    ;

create_schema_azure_sql_dw_and_pdw
    : CREATE SCHEMA id (AUTHORIZATION id)?
    ;

alter_schema_sql
    : ALTER SCHEMA id TRANSFER (id DOUBLE_COLON)? id (DOT id)?
    ;

alter_schema_azure_sql_dw_and_pdw
    : ALTER SCHEMA id TRANSFER (OBJECT DOUBLE_COLON)? id (DOT id)?
    ;

create_statistics
    : CREATE STATISTICS id ON table_name LR_BRACKET column_name_list RR_BRACKET (WHERE search_condition)?
      with_statistics_options?
    ;

update_statistics
    : UPDATE STATISTICS table_name (id | LR_BRACKET id (COMMA id)* RR_BRACKET)? with_statistics_options?
    ;

with_statistics_options
    : WITH statistics_option (COMMA statistics_option)*
    ;

statistics_option
    : id (EQUAL? (constant | id | ON | OFF | LR_BRACKET expression_list RR_BRACKET))?
    | PERCENT
    | ALL
    | COLUMNS
    | INDEX
    ;

create_xml_index
    : CREATE PRIMARY? XML INDEX id ON table_name LR_BRACKET id RR_BRACKET
      (USING XML INDEX id (FOR (VALUE | PATH | PROPERTY))?)? with_generic_options?
    ;

create_spatial_index
    : CREATE SPATIAL INDEX id ON table_name LR_BRACKET id RR_BRACKET (USING id)? with_generic_options?
      (ON (id | PRIMARY | DEFAULT))?
    ;

create_fulltext_index
    : CREATE FULLTEXT INDEX ON table_name ddl_tail?
    ;

create_partition_function
    : CREATE PARTITION FUNCTION id LR_BRACKET data_type RR_BRACKET AS RANGE (LEFT | RIGHT)?
      FOR VALUES LR_BRACKET expression_list? RR_BRACKET
    ;

alter_partition_function
    : ALTER PARTITION FUNCTION id LR_BRACKET RR_BRACKET (SPLIT | MERGE) RANGE LR_BRACKET expression RR_BRACKET
    ;

create_partition_scheme
    : CREATE PARTITION SCHEME id AS PARTITION id ALL? TO LR_BRACKET partition_target (COMMA partition_target)* RR_BRACKET
    ;

partition_target
    : id
    | PRIMARY
    ;

alter_partition_scheme
    : ALTER PARTITION SCHEME id NEXT USED id?
    ;

create_rule
    : CREATE RULE simple_name AS search_condition
    ;

create_user
    : CREATE USER id
      ( (FOR | FROM) (LOGIN id | CERTIFICATE id | ASYMMETRIC KEY id | EXTERNAL PROVIDER)
      | WITHOUT LOGIN
      )?
      (WITH generic_option (COMMA generic_option)*)?
    ;

alter_user
    : ALTER USER id WITH generic_option (COMMA generic_option)*
    ;

alter_user_azure_sql
    : ALTER USER id WITH generic_option (COMMA generic_option)*
    ;

create_db_role
    : CREATE ROLE id (AUTHORIZATION id)?
    ;

alter_db_role
    : ALTER ROLE id ((ADD | DROP) MEMBER id | WITH NAME EQUAL id)
    ;

create_login_sql_server
    : CREATE LOGIN id (WITH ddl_tail | FROM ddl_tail)
    ;

create_login_azure_sql
    : CREATE LOGIN id WITH ddl_tail
    ;

create_login_pdw
    : CREATE LOGIN id (WITH ddl_tail | FROM ddl_tail)
    ;

alter_login_sql_server
    : ALTER LOGIN id (ENABLE | DISABLE | WITH ddl_tail | (ADD | DROP) CREDENTIAL id)
    ;

alter_login_azure_sql
    : ALTER LOGIN id (ENABLE | DISABLE | WITH ddl_tail)
    ;

alter_login_azure_sql_dw_and_pdw
    : ALTER LOGIN id (ENABLE | DISABLE | WITH ddl_tail)
    ;

create_server_role
    : CREATE SERVER ROLE id (AUTHORIZATION id)?
    ;

alter_server_role
    : ALTER SERVER ROLE id ((ADD | DROP) MEMBER id | WITH NAME EQUAL id)
    ;

alter_server_role_pdw
    : ALTER SERVER ROLE id (ADD | DROP) MEMBER id
    ;

create_application_role
    : CREATE APPLICATION ROLE id WITH generic_option (COMMA generic_option)*
    ;

alter_application_role
    : ALTER APPLICATION ROLE id WITH generic_option (COMMA generic_option)*
    ;

grant
    : GRANT permissions (ON permission_object)? TO principals (WITH GRANT OPTION)? (AS principal)?
    ;

revoke
    : REVOKE (GRANT OPTION FOR)? permissions (ON permission_object)? (TO | FROM) principals CASCADE? (AS principal)?
    ;

deny_statement
    : DENY permissions (ON permission_object)? TO principals CASCADE? (AS principal)?
    ;

permissions
    : ALL PRIVILEGES?
    | permission (COMMA permission)*
    ;

permission
    : permission_word+ (LR_BRACKET column_name_list RR_BRACKET)?
    ;

permission_word
    : id
    | SELECT
    | INSERT
    | UPDATE
    | DELETE
    | EXECUTE
    | REFERENCES
    | ALTER
    | CREATE
    | DROP
    | VIEW
    | BACKUP
    | DATABASE
    | TABLE
    | FUNCTION
    | PROCEDURE
    | SCHEMA
    | USER
    | KEY
    | ANY
    | EXTERNAL
    | RULE
    | DEFAULT
    | CHECKPOINT
    | SHUTDOWN
    | INDEX
    | TRIGGER
    | FULLTEXT
    ;

permission_object
    : (id DOUBLE_COLON)? full_table_name (LR_BRACKET column_name_list RR_BRACKET)?
    | (SCHEMA | DATABASE | USER) DOUBLE_COLON id
    ;

principals
    : principal (COMMA principal)*
    ;

principal
    : id
    | PUBLIC
    ;

alter_authorization
    : ALTER AUTHORIZATION ON authorization_entity TO (SCHEMA OWNER | id)
    ;

alter_authorization_for_sql_database
    : ALTER AUTHORIZATION ON authorization_entity TO (SCHEMA OWNER | id)
    ;

alter_authorization_for_azure_dw
    : ALTER AUTHORIZATION ON authorization_entity TO (SCHEMA OWNER | id)
    ;

alter_authorization_for_parallel_dw
    : ALTER AUTHORIZATION ON authorization_entity TO (SCHEMA OWNER | id)
    ;

authorization_entity
    : ((id | SCHEMA | DATABASE | USER) DOUBLE_COLON)? full_table_name
    ;

enable_trigger
    : ENABLE TRIGGER (simple_name (COMMA simple_name)* | ALL) ON (DATABASE | ALL SERVER | table_name)
    ;

disable_trigger
    : DISABLE TRIGGER (simple_name (COMMA simple_name)* | ALL) ON (DATABASE | ALL SERVER | table_name)
    ;

lock_table
    : LOCK TABLE table_name IN (SHARE | EXCLUSIVE) MODE (WAIT DECIMAL | NOWAIT)?
    ;

create_database
    : CREATE DATABASE id ddl_tail?
    ;

alter_database_scoped_configuration
    : ALTER DATABASE SCOPED CONFIGURATION (FOR SECONDARY)? (SET | CLEAR) ddl_tail
    ;

alter_database
    : ALTER DATABASE (id | CURRENT) (SET | ADD | REMOVE | MODIFY)? ddl_tail
    ;

create_assembly
    : CREATE ASSEMBLY id ddl_tail
    ;

alter_assembly
    : ALTER ASSEMBLY id (SET | ADD | DROP)? ddl_tail
    ;

create_asymmetric_key
    : CREATE ASYMMETRIC KEY id ddl_tail
    ;

alter_asymmetric_key
    : ALTER ASYMMETRIC KEY id (ADD | DROP)? ddl_tail
    ;

create_symmetric_key
    : CREATE SYMMETRIC KEY id ddl_tail
    ;

alter_symmetric_key
    : ALTER SYMMETRIC KEY id (ADD | DROP) ddl_tail
    ;

create_certificate
    : CREATE CERTIFICATE id ddl_tail
    ;

alter_certificate
    : ALTER CERTIFICATE id (ADD | DROP)? ddl_tail
    ;

create_column_encryption_key
    : CREATE COLUMN ENCRYPTION KEY id WITH ddl_tail
    ;

alter_column_encryption_key
    : ALTER COLUMN ENCRYPTION KEY id (ADD | DROP) ddl_tail
    ;

create_column_master_key
    : CREATE COLUMN MASTER KEY id WITH ddl_tail
    ;

create_credential
    : CREATE CREDENTIAL id WITH ddl_tail
    ;

alter_credential
    : ALTER CREDENTIAL id WITH ddl_tail
    ;

create_cryptographic_provider
    : CREATE CRYPTOGRAPHIC PROVIDER id FROM FILE EQUAL STRING
    ;

alter_cryptographic_provider
    : ALTER CRYPTOGRAPHIC PROVIDER id ddl_tail
    ;

create_master_key_sql_server
    : CREATE MASTER KEY ENCRYPTION BY PASSWORD EQUAL STRING
    ;

create_master_key_azure_sql
    : CREATE MASTER KEY (ENCRYPTION BY PASSWORD EQUAL STRING)?
    ;

alter_master_key_sql_server
    : ALTER MASTER KEY (ADD | DROP)? ddl_tail
    ;

alter_master_key_azure_sql
    : ALTER MASTER KEY (ADD | DROP)? ddl_tail
    ;

alter_service_master_key
    : ALTER SERVICE MASTER KEY ddl_tail
    ;

alter_service
    : ALTER SERVICE id (ON QUEUE full_table_name)? (LR_BRACKET (ADD | DROP) ddl_tail RR_BRACKET)?
    ;

create_service
    : CREATE SERVICE id (AUTHORIZATION id)? ON QUEUE full_table_name (LR_BRACKET ddl_tail RR_BRACKET)?
    ;

create_event_notification
    : CREATE EVENT NOTIFICATION id ON ddl_tail
    ;

create_or_alter_event_session
    : (CREATE | ALTER) EVENT SESSION id ON (SERVER | DATABASE) (ADD | DROP | STATE)? ddl_tail?
    ;

create_or_alter_broker_priority
    : (CREATE | ALTER) BROKER PRIORITY id FOR CONVERSATION SET ddl_tail
    ;

create_remote_service_binding
    : CREATE REMOTE SERVICE BINDING id ddl_tail
    ;

alter_remote_service_binding
    : ALTER REMOTE SERVICE BINDING id WITH ddl_tail
    ;

create_route
    : CREATE ROUTE id ddl_tail
    ;

create_queue
    : CREATE QUEUE full_table_name ddl_tail?
    ;

alter_queue
    : ALTER QUEUE full_table_name ddl_tail
    ;

create_contract
    : CREATE CONTRACT id ddl_tail
    ;

create_message_type
    : CREATE MESSAGE TYPE id ddl_tail?
    ;

alter_message_type
    : ALTER MESSAGE TYPE id ddl_tail
    ;

alter_endpoint
    : ALTER ENDPOINT id ddl_tail
    ;

alter_availability_group
    : ALTER AVAILABILITY GROUP id (SET | ADD | REMOVE | MODIFY)? ddl_tail
    ;

create_external_data_source
    : CREATE EXTERNAL DATA SOURCE id ddl_tail
    ;

alter_external_data_source
    : ALTER EXTERNAL DATA SOURCE id SET ddl_tail
    ;

create_external_library
    : CREATE EXTERNAL LIBRARY id ddl_tail
    ;

alter_external_library
    : ALTER EXTERNAL LIBRARY id (SET | ADD) ddl_tail
    ;

create_external_resource_pool
    : CREATE EXTERNAL RESOURCE POOL id ddl_tail
    ;

alter_external_resource_pool
    : ALTER EXTERNAL RESOURCE POOL (id | DEFAULT) ddl_tail
    ;

create_resource_pool
    : CREATE RESOURCE POOL id ddl_tail?
    ;

alter_resource_governor
    : ALTER RESOURCE GOVERNOR ddl_tail
    ;

create_workload_group
    : CREATE WORKLOAD GROUP id ddl_tail?
    ;

alter_workload_group
    : ALTER WORKLOAD GROUP (id | DEFAULT) ddl_tail
    ;

create_fulltext_catalog
    : CREATE FULLTEXT CATALOG id ddl_tail?
    ;

alter_fulltext_catalog
    : ALTER FULLTEXT CATALOG id ddl_tail
    ;

create_fulltext_stoplist
    : CREATE FULLTEXT STOPLIST id ddl_tail?
    ;

alter_fulltext_stoplist
    : ALTER FULLTEXT STOPLIST id (ADD | DROP) ddl_tail
    ;

create_search_property_list
    : CREATE SEARCH PROPERTY LIST id ddl_tail?
    ;

create_security_policy
    : CREATE SECURITY POLICY full_table_name (ADD ddl_tail)?
    ;

create_server_audit_specification
    : CREATE SERVER AUDIT SPECIFICATION id ddl_tail
    ;

alter_server_audit_specification
    : ALTER SERVER AUDIT SPECIFICATION id (ADD | DROP)? ddl_tail
    ;

create_server_audit
    : CREATE SERVER AUDIT id ddl_tail
    ;

alter_server_audit
    : ALTER SERVER AUDIT id (REMOVE | MODIFY)? ddl_tail
    ;

alter_server_configuration
    : ALTER SERVER CONFIGURATION SET ddl_tail
    ;

create_xml_schema_collection
    : CREATE XML SCHEMA COLLECTION simple_name AS (STRING | LOCAL_ID | id)
    ;

add_signature
    : ADD COUNTER? SIGNATURE TO ddl_tail
    ;

drop_aggregate
    : DROP AGGREGATE (IF EXISTS)? simple_name
    ;

drop_application_role
    : DROP APPLICATION ROLE id
    ;

drop_assembly
    : DROP ASSEMBLY (IF EXISTS)? id (COMMA id)* (WITH NO DEPENDENTS)?
    ;

drop_asymmetric_key
    : DROP ASYMMETRIC KEY id (REMOVE PROVIDER KEY)?
    ;

drop_availability_group
    : DROP AVAILABILITY GROUP id
    ;

drop_broker_priority
    : DROP BROKER PRIORITY id
    ;

drop_certificate
    : DROP CERTIFICATE id
    ;

drop_column_encryption_key
    : DROP COLUMN ENCRYPTION KEY id
    ;

drop_column_master_key
    : DROP COLUMN MASTER KEY id
    ;

drop_contract
    : DROP CONTRACT id
    ;

drop_credential
    : DROP CREDENTIAL id
    ;

drop_cryptograhic_provider
    : DROP CRYPTOGRAPHIC PROVIDER id
    ;

drop_db_role
    : DROP ROLE (IF EXISTS)? id
    ;

drop_default
    : DROP DEFAULT (IF EXISTS)? simple_name (COMMA simple_name)*
    ;

drop_endpoint
    : DROP ENDPOINT id
    ;

drop_event_notifications
    : DROP EVENT NOTIFICATION id (COMMA id)* ON (SERVER | DATABASE | QUEUE full_table_name)
    ;

drop_event_session
    : DROP EVENT SESSION id ON (SERVER | DATABASE)
    ;

drop_external_data_source
    : DROP EXTERNAL DATA SOURCE id
    ;

drop_external_file_format
    : DROP EXTERNAL FILE FORMAT id
    ;

drop_external_library
    : DROP EXTERNAL LIBRARY id (AUTHORIZATION id)?
    ;

drop_external_resource_pool
    : DROP EXTERNAL RESOURCE POOL id
    ;

drop_external_table
    : DROP EXTERNAL TABLE table_name
    ;

drop_fulltext_catalog
    : DROP FULLTEXT CATALOG id
    ;

drop_fulltext_index
    : DROP FULLTEXT INDEX ON table_name
    ;

drop_fulltext_stoplist
    : DROP FULLTEXT STOPLIST id
    ;

drop_login
    : DROP LOGIN id
    ;

drop_master_key
    : DROP MASTER KEY
    ;

drop_message_type
    : DROP MESSAGE TYPE id
    ;

drop_partition_function
    : DROP PARTITION FUNCTION id
    ;

drop_partition_scheme
    : DROP PARTITION SCHEME id
    ;

drop_queue
    : DROP QUEUE full_table_name
    ;

drop_remote_service_binding
    : DROP REMOTE SERVICE BINDING id
    ;

drop_resource_pool
    : DROP RESOURCE POOL id
    ;

drop_route
    : DROP ROUTE id
    ;

drop_rule
    : DROP RULE (IF EXISTS)? simple_name (COMMA simple_name)*
    ;

drop_search_property_list
    : DROP SEARCH PROPERTY LIST id
    ;

drop_security_policy
    : DROP SECURITY POLICY (IF EXISTS)? simple_name
    ;

drop_server_audit_specification
    : DROP SERVER AUDIT SPECIFICATION id
    ;

drop_server_audit
    : DROP SERVER AUDIT id
    ;

drop_server_role
    : DROP SERVER ROLE id
    ;

drop_service
    : DROP SERVICE id
    ;

drop_signature
    : DROP COUNTER? SIGNATURE FROM ddl_tail
    ;

drop_symmetric_key
    : DROP SYMMETRIC KEY id (REMOVE PROVIDER KEY)?
    ;

drop_workload_group
    : DROP WORKLOAD GROUP id
    ;

drop_xml_schema_collection
    : DROP XML SCHEMA COLLECTION simple_name
    ;

// ---------------------------------------------------------------- expressions and conditions

search_condition
    : NOT* (predicate | LR_BRACKET search_condition RR_BRACKET | unfinished_predicate)
    | search_condition AND search_condition
    | search_condition OR search_condition
    | search_condition unfinished_search_condition
    | unfinished_search_condition
    ;

unfinished_search_condition
    : AND
    | OR
    | NOT+
    ;

predicate
    : EXISTS LR_BRACKET select_statement RR_BRACKET
    | expression comparison_operator expression
    | expression comparison_operator (ALL | SOME | ANY) LR_BRACKET select_statement RR_BRACKET
    | expression NOT? BETWEEN expression AND expression
    | expression NOT? IN LR_BRACKET (select_statement | expression_list) RR_BRACKET
    | expression NOT? LIKE expression (ESCAPE expression)?
    | expression IS NOT? NULL
    | expression IS NOT? DISTINCT FROM expression
    | (CONTAINS | FREETEXT) LR_BRACKET (full_column_name | STAR | LR_BRACKET full_column_name (COMMA full_column_name)* RR_BRACKET)
      COMMA expression RR_BRACKET
    | UPDATE LR_BRACKET full_column_name RR_BRACKET
    ;

unfinished_predicate
    : expression comparison_operator?
    | unfinished_alias
    ;

comparison_operator
    : EQUAL
    | GREATER
    | LESS
    | LESS_EQUAL
    | GREATER_EQUAL
    | NOT_EQUAL
    | EXCLAMATION_EQUAL
    | NOT_LESS
    | NOT_GREATER
    ;

assignment_operator
    : PLUS_ASSIGN
    | MINUS_ASSIGN
    | MULT_ASSIGN
    | DIV_ASSIGN
    | MOD_ASSIGN
    | AND_ASSIGN
    | XOR_ASSIGN
    | OR_ASSIGN
    ;

expression
    : primitive_expression
    | function_call
    | case_expression
    | full_column_name
    | bracket_expression
    | unary_operator_expression
    | LOCAL_ID DOT function_call
    | id DOUBLE_COLON function_call
    | DOLLAR_ACTION
    | expression (STAR | DIVIDE | MODULE) expression
    | expression (PLUS | MINUS | BIT_AND | BIT_XOR | BIT_OR | DOUBLE_BAR) expression
    | expression COLLATE id
    | expression AT_KEYWORD TIME ZONE expression
    ;

primitive_expression
    : DEFAULT
    | NULL
    | LOCAL_ID
    | constant
    ;

constant
    : STRING
    | BINARY
    | (PLUS | MINUS)? DECIMAL
    | (PLUS | MINUS)? (REAL | FLOAT)
    | (PLUS | MINUS)? DOLLAR (DECIMAL | FLOAT)
    ;

bracket_expression
    : LR_BRACKET expression RR_BRACKET
    | LR_BRACKET select_statement RR_BRACKET
    ;

unary_operator_expression
    : BIT_NOT expression
    | (PLUS | MINUS) expression
    ;

case_expression
    : CASE caseExpr=expression switch_section+ (ELSE elseExpr=expression)? END     #CASE1
    | CASE switch_search_condition_section+ (ELSE elseExpr=expression)? END        #CASE2
    ;

switch_section
    : WHEN switch1=expression THEN switch2=expression
    ;

switch_search_condition_section
    : WHEN search_condition THEN expression
    ;

expression_list
    : expression (COMMA expression)*
    ;

full_column_name
    : (id DOT (id DOT)?)? tablename=id DOT column_name=id
    | column_name=id
    ;

function_call
    : ranking_windowed_function                                      #RANKING_WINDOWED_FUNC
    | aggregate_windowed_function                                    #AGGREGATE_WINDOWED_FUNC
    | analytic_windowed_function                                     #ANALYTIC_WINDOWED_FUNC
    | built_in_functions                                             #BUILT_IN_FUNC
    | scalar_function_name LR_BRACKET expression_list? RR_BRACKET    #SCALAR_FUNCTION
    ;

scalar_function_name
    : func_proc_name_server_database_schema
    | LEFT
    | RIGHT
    ;

built_in_functions
    : BINARY_CHECKSUM LR_BRACKET (STAR | expression (COMMA expression)*) RR_BRACKET                  #BINARY_CHECKSUM
    | CAST LR_BRACKET expression AS data_type RR_BRACKET                                               #CAST
    | CONVERT LR_BRACKET data_type COMMA convert_expression=expression (COMMA style=expression)? RR_BRACKET #CONVERT
    | CHECKSUM LR_BRACKET (STAR | expression_list) RR_BRACKET                                           #CHECKSUM
    | COALESCE LR_BRACKET expression_list RR_BRACKET                                                   #COALESCE
    | CURRENT_TIMESTAMP                                                                                #CURRENT_TIMESTAMP
    | CURRENT_USER                                                                                     #CURRENT_USER
    | SESSION_USER                                                                                     #SESSION_USER
    | SYSTEM_USER                                                                                      #SYSTEM_USER
    | USER                                                                                             #USER
    | DATEADD LR_BRACKET datepart=ID COMMA number=expression COMMA date=expression RR_BRACKET         #DATEADD
    | DATEDIFF LR_BRACKET datepart=ID COMMA date_first=expression COMMA date_second=expression RR_BRACKET #DATEDIFF
    | DATENAME LR_BRACKET datepart=ID COMMA date=expression RR_BRACKET                                #DATENAME
    | DATEPART LR_BRACKET datepart=ID COMMA date=expression RR_BRACKET                                #DATEPART
    | IDENTITY LR_BRACKET data_type (COMMA seed=DECIMAL COMMA increment=DECIMAL)? RR_BRACKET          #IDENTITY
    | NULLIF LR_BRACKET left=expression COMMA right=expression RR_BRACKET                            #NULLIF
    | ISNULL LR_BRACKET left=expression COMMA right=expression RR_BRACKET                            #ISNULL
    | xml_data_type_methods                                                                            #XML_DATA_TYPE_FUNC
    | IIF LR_BRACKET cond=search_condition COMMA left=expression COMMA right=expression RR_BRACKET   #IIF
    | STRING_AGG LR_BRACKET expr=expression COMMA separator=expression RR_BRACKET
      (WITHIN GROUP LR_BRACKET order_by_clause RR_BRACKET)?                                            #STRINGAGG
    | (TRY_CAST | TRY_CONVERT | PARSE | TRY_PARSE) LR_BRACKET other_function_arguments RR_BRACKET     #OTHER_BUILT_IN
    | TRIM LR_BRACKET (expression FROM)? expression RR_BRACKET                                        #TRIM_FUNC
    | NEXT VALUE FOR table_name (OVER LR_BRACKET order_by_clause RR_BRACKET)?                          #NEXT_VALUE_FOR
    ;

other_function_arguments
    : data_type COMMA expression (COMMA expression)?
    | expression AS data_type (USING expression)?
    ;

ranking_windowed_function
    : (RANK | DENSE_RANK | ROW_NUMBER) LR_BRACKET RR_BRACKET over_clause
    | NTILE LR_BRACKET expression RR_BRACKET over_clause
    ;

aggregate_windowed_function
    : agg_func=(AVG | MAX | MIN | SUM | STDEV | STDEVP | VAR | VARP) LR_BRACKET all_distinct_expression RR_BRACKET over_clause?
    | cnt=(COUNT | COUNT_BIG) LR_BRACKET (STAR | all_distinct_expression) RR_BRACKET over_clause?
    | CHECKSUM_AGG LR_BRACKET all_distinct_expression RR_BRACKET
    | GROUPING LR_BRACKET expression RR_BRACKET
    | GROUPING_ID LR_BRACKET expression_list RR_BRACKET
    ;

analytic_windowed_function
    : (FIRST_VALUE | LAST_VALUE) LR_BRACKET expression RR_BRACKET ((IGNORE | RESPECT) NULLS)? over_clause
    | (LAG | LEAD) LR_BRACKET expression (COMMA expression (COMMA expression)?)? RR_BRACKET ((IGNORE | RESPECT) NULLS)? over_clause
    | (CUME_DIST | PERCENT_RANK) LR_BRACKET RR_BRACKET over_clause
    | (PERCENTILE_CONT | PERCENTILE_DISC) LR_BRACKET expression RR_BRACKET WITHIN GROUP LR_BRACKET order_by_clause RR_BRACKET
      over_clause?
    ;

all_distinct_expression
    : (ALL | DISTINCT)? expression
    ;

over_clause
    : OVER LR_BRACKET partition_by_clause? order_by_clause? row_or_range_clause? RR_BRACKET
    ;

partition_by_clause
    : PARTITION BY expression_list
    ;

row_or_range_clause
    : (ROWS | RANGE) window_frame_extent
    ;

window_frame_extent
    : window_frame_preceding
    | BETWEEN window_frame_bound AND window_frame_bound
    ;

window_frame_bound
    : window_frame_preceding
    | window_frame_following
    ;

window_frame_preceding
    : UNBOUNDED PRECEDING
    | DECIMAL PRECEDING
    | CURRENT ROW
    ;

window_frame_following
    : UNBOUNDED FOLLOWING
    | DECIMAL FOLLOWING
    ;

xml_data_type_methods
    : value_method
    | query_method
    | exist_method
    | modify_method
    ;

value_method
    : ( loc_id=LOCAL_ID
      | value_id=full_column_name
      | eventdata=EVENTDATA LR_BRACKET RR_BRACKET
      | query=query_method
      | LR_BRACKET select_statement RR_BRACKET
      ) DOT call=value_call
    ;

value_call
    : VALUE LR_BRACKET xquery=STRING COMMA sqltype=STRING RR_BRACKET
    ;

query_method
    : (loc_id=LOCAL_ID | value_id=full_column_name | table=full_table_name | LR_BRACKET select_statement RR_BRACKET)
      DOT call=query_call
    ;

query_call
    : QUERY LR_BRACKET xquery=STRING RR_BRACKET
    ;

exist_method
    : (loc_id=LOCAL_ID | value_id=full_column_name | LR_BRACKET select_statement RR_BRACKET) DOT call=exist_call
    ;

exist_call
    : EXIST LR_BRACKET xquery=STRING RR_BRACKET
    ;

modify_method
    : (loc_id=LOCAL_ID | value_id=full_column_name) DOT call=modify_call
    | call=modify_call
    ;

modify_call
    : MODIFY LR_BRACKET xml_dml=STRING RR_BRACKET
    ;

nodes_method
    : (loc_id=LOCAL_ID | value_id=full_column_name | LR_BRACKET select_statement RR_BRACKET) DOT NODES LR_BRACKET xquery=STRING RR_BRACKET
    ;

// ---------------------------------------------------------------- names and types

data_type
    : ext_type=id LR_BRACKET prec=(DECIMAL | MAX) (COMMA scale=DECIMAL)? RR_BRACKET
    | (id DOT)? unscaled_type=id
    | double_prec=DOUBLE PRECISION?
    | ext_type=id IDENTITY (LR_BRACKET (PLUS | MINUS)? DECIMAL COMMA (PLUS | MINUS)? DECIMAL RR_BRACKET)?
    ;

full_table_name
    : server=id DOT database=id DOT schema=id? DOT table=id
    | database=id DOT schema=id? DOT table=id
    | schema=id DOT table=id
    | table=id
    ;

table_name
    : server=id DOT database=id DOT schema=id? DOT table=id
    | database=id DOT schema=id? DOT table=id
    | schema=id DOT table=id
    | table=id
    ;

simple_name
    : (schema=id DOT)? name=id
    ;

func_proc_name_schema
    : (schema=id DOT)? procedure=id
    ;

func_proc_name_database_schema
    : database=id DOT schema=id? DOT procedure=id
    | func_proc_name_schema
    ;

func_proc_name_server_database_schema
    : server=id DOT database=id? DOT schema=id? DOT procedure=id
    | func_proc_name_database_schema
    ;

id
    : ID
    | DOUBLE_QUOTE_ID
    | SQUARE_BRACKET_ID
    | keyword
    ;

// Words with a meaning in some statements that T-SQL still accepts as plain identifiers.
keyword
    : ABORT | ABSENT | ABSOLUTE | ACTION | AFTER | AGGREGATE | ALWAYS | APPEND | APPLICATION | APPLY
    | ASSEMBLY | ASYMMETRIC | AT_KEYWORD | AUDIT | AUTO | AVAILABILITY | AVG | BASE64 | BINARY_CHECKSUM
    | BINDING | BROKER | CACHE | CALLED | CALLER | CAST | CATALOG | CATCH | CERTIFICATE | CHANGES
    | CHANGETABLE | CHANGE_TRACKING | CHECKSUM | CHECKSUM_AGG | CLEANUP | CLEAR | COLLECTION | COLUMNS
    | COLUMNSTORE | COMMITTED | CONCAT | CONFIGURATION | CONTENT | CONTRACT | CONVERSATION | COOKIE | COUNT
    | COUNTER | COUNT_BIG | CREDENTIAL | CRYPTOGRAPHIC | CUBE | CUME_DIST | CYCLE | DATA | DATEADD
    | DATEDIFF | DATENAME | DATEPART | DECRYPTION | DELAY | DELAYED_DURABILITY | DENSE_RANK | DEPENDENTS
    | DESCRIPTION | DIALOG | DISABLE | DOCUMENT | DYNAMIC | EDGE | ELEMENTS | ENABLE | ENCRYPTED
    | ENCRYPTION | ENDPOINT | ERROR | EVENT | EVENTDATA | EXCLUSIVE | EXIST | EXPLICIT | FAST_FORWARD
    | FIRST | FIRST_VALUE | FILESTREAM | FILESTREAM_ON | FOLLOWING | FORCE | FORCESCAN | FORCESEEK
    | FORMAT | FORWARD_ONLY | FULLTEXT | GENERATED | GET | GLOBAL | GOVERNOR | GROUPING | GROUPING_ID
    | HASH | HIDDEN_KEYWORD | HINT | IGNORE | IGNORE_CONSTRAINTS | IGNORE_TRIGGERS | IMMEDIATE | INCLUDE
    | INCLUDE_NULL_VALUES | INCREMENT | INLINE | INPUT | INSENSITIVE | INSTEAD | ISNULL | ISOLATION | IIF
    | JSON | KEEP | KEEPDEFAULTS | KEEPFIXED | KEEPIDENTITY | KEYS | KEYSET | LAG | LAST | LAST_VALUE
    | LEAD | LEVEL | LIBRARY | LIST | LOCAL | LOCK | LOG | LOGIN | LOOP | MARK | MASKED | MASTER | MATCHED
    | MATERIALIZED | MAX | MAXVALUE | MEMBER | MESSAGE | MIN | MINVALUE | MODE | MODIFY | NAME
    | NATIVE_COMPILATION | NEXT | NO | NODE | NODES | NOEXPAND | NOLOCK | NONE | NOTIFICATION | NOWAIT
    | NTILE | NULLS | OBJECT | OFFSET | ONLY | OPENJSON | OPTIMISTIC | OPTIMIZE | OUT | OUTPUT | OVERRIDE
    | OWNER | PAGLOCK | PARSE | PARTITION | PARTITIONS | PASSWORD | PATH | PAUSE | PERCENTILE_CONT
    | PERCENTILE_DISC | PERCENT_RANK | PERIOD | PERSISTED | POLICY | POOL | PRECEDING | PRIOR | PRIORITY | PRIVILEGES
    | PROPERTY | PROVIDER | QUERY | QUEUE | RANGE | RANK | RAW | READCOMMITTED | READCOMMITTEDLOCK
    | READONLY | READPAST | READUNCOMMITTED | READ_ONLY | REBUILD | RECEIVE | RECOMPILE | RELATIVE
    | REMOTE | REMOVE | REORGANIZE | REPEATABLE | REPEATABLEREAD | RESOURCE | RESPECT | RESTART
    | RESULT | RESUME | RETURNS | ROBUST | ROLE | ROLLUP | ROOT | ROUTE | ROW | ROWLOCK | ROWS | ROW_NUMBER
    | SCHEMABINDING | SCHEME | SCOPED | SCROLL | SCROLL_LOCKS | SEARCH | SECONDARY | SECURITY | SELF | SEMI_SENSITIVE
    | SEND | SEQUENCE | SEQUENCE_NUMBER | SERIALIZABLE | SERVER | SERVICE | SESSION | SETS | SHARE
    | SHRINKLOG | SIGNATURE | SIZE | SNAPSHOT | SOURCE | SPARSE | SPATIAL | SPATIAL_WINDOW_MAX_CELLS
    | SPECIFICATION | SPLIT | START | STATE | STATIC | STDEV | STDEVP | STOPLIST | STRING_AGG | SUM
    | SWITCH | SYMMETRIC | SYNONYM | SYSTEM_TIME | TABLOCK | TABLOCKX | TARGET | TEXTIMAGE_ON | THROW
    | TIES | TIME | TIMEOUT | TRANSACTION_ID | TRANSFER | TRIM | TRY | TRY_CAST | TRY_PARSE | TYPE
    | TYPE_WARNING | UNBOUNDED | UNCOMMITTED | UNDEFINED | UNKNOWN | UPDLOCK | USED | USING | VALIDATION
    | VALUE | VAR | VARP | VERSION | VIEW_METADATA | WAIT | WITHIN | WITHOUT | WITHOUT_ARRAY_WRAPPER
    | WORK | WORKLOAD | XLOCK | XML | XMLDATA | XMLNAMESPACES | XMLSCHEMA | XSINIL | ZONE
    ;
