-- Stand-in for the platform's metadata database (schemas meta and sparky): plain tables and the
-- functions that the SDK calls. stubs/start.sh loads it with the psql variable datalake; a new load
-- drops what the last one left.
drop schema if exists meta, sparky cascade;
create schema meta;
create schema sparky;

create table meta.system_configuration (name text primary key, configuration json not null);
insert into meta.system_configuration values ('sparky', json_build_object('data-lake-path', :'datalake',
  'architecture', 'on-premises', 'etl-url', 'localhost', 'api-url', 'localhost:7131', 'environment', 'local',
  'cloud', 'local', 'smtp-sender-domain', 'localhost'));

create table meta.connection (connection_id serial primary key, connection_name text not null unique,
  private_connection_parameters jsonb not null default '{}', public_connection_parameters jsonb not null default '{}');
create table meta.project (project_id serial primary key, project_name text not null unique);
create table meta.source (source_id serial primary key, source_name text not null,
  project_id int references meta.project, connection_id int, custom_parameters jsonb not null default '{}',
  force_case_insensitive boolean not null default false, generate_row_id boolean not null default false,
  select_list jsonb not null default '["*"]', alert_parameters jsonb not null default '{}');
create table meta.output (output_id serial primary key, output_name text not null, project_id int references meta.project);
create table meta.output_source (output_source_id serial primary key, output_id int not null references meta.output,
  output_source_name text not null, connection_id int, custom_parameters jsonb not null default '{}', file_path text,
  alert_parameters jsonb not null default '{}');
create table meta.input (input_id serial primary key, source_id int not null references meta.source,
  source_file_name text, status_code text, extract_datetime timestamptz, file_size bigint, record_counts jsonb,
  s_timestamp timestamptz, s_sequence bigint);
create table meta.process (process_id serial primary key, operation_type text not null,
  source_id int references meta.source, input_id int references meta.input,
  output_source_id int references meta.output_source, original_process_id int, sdk_version text, package_name text,
  status_code text, started_at timestamptz not null default now(), ended_at timestamptz, completed_at timestamptz);
create table meta.log (log_id serial primary key, process_id int not null references meta.process);
create table meta.log_entry (log_entry_id serial primary key, log_id int not null references meta.log,
  operation_type text, severity text not null, message text, logged_at timestamptz not null default now());
create table meta.raw_attribute (source_id int not null references meta.source, column_alias text not null,
  raw_attribute_name text not null, spark_type text, schema jsonb, hive_ddl_type text not null,
  input_id int references meta.input, primary key (source_id, column_alias));
create table meta.pull_request (pull_request_id serial primary key, source_id int not null references meta.source,
  trigger text, requested_at timestamptz not null default now());
create table sparky.unsupported_version (package_name text not null, version text not null,
  primary key (package_name, version));

create function meta.prc_get_system_configuration(p_name text) returns json language sql as $$
  select configuration from meta.system_configuration where name = p_name
$$;

create function sparky.sdk_check_version(p_version text, p_package_name text) returns json language sql as $$
  select case when exists (select from sparky.unsupported_version where version = p_version and package_name = p_package_name)
    then json_build_object('error', format('Version %s of %s is no longer supported', p_version, p_package_name))
    else '{}'::json end
$$;

-- a process and its log, for the sdk_new_* functions
create function sparky.start_process(p json, p_operation_type text, p_source_id int, p_input_id int,
  p_output_source_id int, out new_process_id int, out new_log_id int) language plpgsql as $$
begin
  insert into meta.process (operation_type, source_id, input_id, output_source_id, original_process_id, sdk_version, package_name)
  values (p_operation_type, p_source_id, p_input_id, p_output_source_id, (p->>'process_id')::int, p->>'version', p->>'packageName')
  returning process_id into new_process_id;
  insert into meta.log (process_id) values (new_process_id) returning log_id into new_log_id;
end
$$;

create function sparky.source_parameters(s meta.source) returns json language sql as $$
  select json_build_object('custom_parameters', s.custom_parameters, 'force_case_insensitive', s.force_case_insensitive,
    'generate_row_id', s.generate_row_id)
$$;

create function sparky.sdk_new_ingestion(p json) returns json language plpgsql as $$
declare
  s meta.source;
  started record;
  new_input_id int;
begin
  select src.* into s from meta.source src left join meta.project pr on pr.project_id = src.project_id
  where src.source_name = p->>'source_name' and (p->>'project_name' is null or pr.project_name = p->>'project_name');
  if not found then
    raise exception 'Source % not found', p->>'source_name';
  end if;
  insert into meta.input (source_id) values (s.source_id) returning input_id into new_input_id;
  select * into started from sparky.start_process(p, 'custom_ingestion', s.source_id, new_input_id, null);
  return json_build_object('process_id', started.new_process_id, 'log_id', started.new_log_id, 'source_id', s.source_id,
    'input_id', new_input_id, 'connection_id', s.connection_id, 'operation_type', 'custom_ingestion',
    'parameters', sparky.source_parameters(s),
    'tracking', coalesce((select json_build_object('s_timestamp', i.s_timestamp, 's_sequence', i.s_sequence,
        'input_id', i.input_id, 'extract_datetime', i.extract_datetime)
      from meta.input i where i.source_id = s.source_id and i.status_code = 'P' order by i.input_id desc limit 1), '{}'));
end
$$;

create function sparky.sdk_new_parse(p_input_id int, p_process_id int, p_version text, p_package_name text)
returns json language plpgsql as $$
declare
  s meta.source;
  started record;
begin
  select src.* into s from meta.source src join meta.input i on i.source_id = src.source_id where i.input_id = p_input_id;
  if not found then
    raise exception 'Input % not found', p_input_id;
  end if;
  select * into started from sparky.start_process(json_build_object('process_id', p_process_id, 'version', p_version,
    'packageName', p_package_name), 'custom_parse', s.source_id, p_input_id, null);
  return json_build_object('process_id', started.new_process_id, 'log_id', started.new_log_id, 'source_id', s.source_id,
    'input_id', p_input_id, 'connection_id', s.connection_id, 'operation_type', 'custom_parse',
    'parameters', sparky.source_parameters(s), 'source_alert_parameters', s.alert_parameters);
end
$$;

create function meta.prc_n_start_parse(p json) returns json language sql as $$
  select json_build_object('custom_parameters', s.custom_parameters, 'source_file_name', i.source_file_name)
  from meta.input i join meta.source s on s.source_id = i.source_id where i.input_id = (p->>'input_id')::int
$$;

create function sparky.sdk_new_post_output(p json) returns json language plpgsql as $$
declare
  os meta.output_source;
  started record;
begin
  select o_s.* into os from meta.output_source o_s join meta.output o on o.output_id = o_s.output_id
    left join meta.project pr on pr.project_id = o.project_id
  where o.output_name = p->>'output_name' and o_s.output_source_name = p->>'output_source_name'
    and (p->>'project_name' is null or pr.project_name = p->>'project_name');
  if not found then
    raise exception 'Output source % of output % not found', p->>'output_source_name', p->>'output_name';
  end if;
  select * into started from sparky.start_process(p, 'post_output', null, null, os.output_source_id);
  return json_build_object('process_id', started.new_process_id, 'log_id', started.new_log_id,
    'output_source_id', os.output_source_id, 'connection_id', os.connection_id, 'operation_type', 'post_output',
    'parameters', json_build_object('custom_parameters', os.custom_parameters, 'file_path', os.file_path),
    'output_alert_parameters', os.alert_parameters);
end
$$;

create function sparky.write_log(p json) returns void language sql as $$
  insert into meta.log_entry (log_id, operation_type, severity, message)
  values ((p->>'log_id')::int, p->>'operation_type', p->>'severity', p->>'message')
$$;

create function sparky.get_select_list(p_source_id int) returns json language sql as $$
  select select_list::json from meta.source where source_id = p_source_id
$$;

create function sparky.sdk_get_source_name(p_process_id int) returns json language sql as $$
  select json_build_object('source_name', s.source_name)
  from meta.process p join meta.source s on s.source_id = p.source_id where p.process_id = p_process_id
$$;

-- Spark's type names as Hive DDL; struct, array and map by their kind
create function meta.hive_ddl_type(p_schema json) returns text language sql immutable as $$
  select case when json_typeof(p_schema) = 'object' then p_schema->>'type'
    else coalesce('{"integer": "int", "long": "bigint", "short": "smallint", "byte": "tinyint"}'::json->>(p_schema#>>'{}'),
      p_schema#>>'{}') end
$$;

create function meta.raw_attributes(p json) returns table (n bigint, name text, alias text, spark_type text,
  schema json, hive_ddl_type text) language sql as $$
  select r.n, r.a->>'name', lower(regexp_replace(r.a->>'name', '[^[:alnum:]_]', '_', 'g')), r.a->>'spark_type',
    r.a->'schema', meta.hive_ddl_type(r.a->'schema')
  from json_array_elements(p->'raw_attributes') with ordinality as r(a, n)
$$;

create function meta.prc_n_normalize_raw_attribute(p json) returns json language plpgsql as $$
declare
  duplicates text;
  normalized json;
begin
  select string_agg(format('%s give one column alias %s', names, alias), '; ') into duplicates
  from (select alias, string_agg(name, ', ') as names from meta.raw_attributes(p) group by alias having count(*) > 1) d;
  if duplicates is not null then
    return json_build_object('error', 'Raw attributes ' || duplicates);
  end if;
  -- a column whose type differs from the one recorded by an earlier input is cast to the recorded type
  select json_agg(json_build_object('raw_attribute_name', a.name, 'column_alias', a.alias,
      'hive_ddl_type', coalesce(r.hive_ddl_type, a.hive_ddl_type),
      'upcast_expr', case when r.hive_ddl_type <> a.hive_ddl_type then format('CAST(`%s` AS %s)', a.name, r.hive_ddl_type) end)
    order by a.n) into normalized
  from meta.raw_attributes(p) a
    left join meta.raw_attribute r on r.source_id = (p->>'source_id')::int and r.column_alias = a.alias;
  insert into meta.raw_attribute (source_id, column_alias, raw_attribute_name, spark_type, schema, hive_ddl_type, input_id)
  select (p->>'source_id')::int, alias, name, spark_type, schema, hive_ddl_type, (p->>'input_id')::int
  from meta.raw_attributes(p)
  on conflict (source_id, column_alias) do nothing;
  return json_build_object('normalized_metadata', coalesce(normalized, '[]'));
end
$$;

create function meta.prc_iw_in_update_input_record(p json) returns void language sql as $$
  update meta.input set status_code = coalesce(p->>'ingestion_status_code', status_code),
    extract_datetime = coalesce((p->>'extract_datetime')::timestamptz, extract_datetime),
    file_size = coalesce((p->>'file_size')::bigint, file_size),
    record_counts = coalesce((p->'record_counts')::jsonb, record_counts)
  where input_id = coalesce((p->>'input_id')::int,
    (select input_id from meta.process where process_id = (p->>'process_id')::int))
$$;

create function meta.prc_process_end(p json) returns void language sql as $$
  update meta.process set status_code = p->>'status_code', ended_at = now() where process_id = (p->>'process_id')::int;
  update meta.input set status_code = p->>'status_code',
    file_size = coalesce((p->>'file_size')::bigint, file_size),
    record_counts = coalesce((p->'record_counts')::jsonb, record_counts)
  where input_id = (select input_id from meta.process where process_id = (p->>'process_id')::int)
$$;

create function meta.svc_pull_source(p_source_id int, p_trigger text) returns void language sql as $$
  insert into meta.pull_request (source_id, trigger) values (p_source_id, p_trigger)
$$;
