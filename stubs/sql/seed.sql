-- Sample registrations for the README's example runs, loaded by stubs/start.sh after metadata.sql.
insert into meta.project (project_name) values ('demo');
insert into meta.connection (connection_name, private_connection_parameters, public_connection_parameters)
values ('orders_db', '{"password": "orders-db-secret", "token": "tk-7f3a9c"}', '{"host": "orders.example.local", "user": "reader"}');
insert into meta.source (source_name, project_id, connection_id, custom_parameters, generate_row_id)
values ('orders', 1, 1, '{"region": "EU", "since": "2026-12-01"}', true),
       ('orders_raw', 1, 1, '{"delimiter": ","}', false);
insert into meta.input (source_id, source_file_name, status_code) values (2, 'orders_2026-12-13.csv', 'P');
insert into meta.output (output_name, project_id) values ('daily_orders', 1);
insert into meta.output_source (output_id, output_source_name, connection_id, custom_parameters, file_path)
values (1, 'orders_export', 1, '{"format": "csv"}', :'datalake' || '/output/daily_orders.csv');
