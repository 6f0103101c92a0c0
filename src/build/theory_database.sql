-- The question bank shipped as src/main/assets/databases/theory_database.db (sample rows).
-- Regenerate from the project root: rm -f src/main/assets/databases/theory_database.db && python3 -c "import sqlite3; sqlite3.connect('src/main/assets/databases/theory_database.db').executescript(open('src/build/theory_database.sql').read())"

PRAGMA page_size = 1024;
CREATE TABLE primary_categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, topic_index INTEGER NOT NULL, name TEXT, image TEXT, is_locked INTEGER NOT NULL DEFAULT 0);
CREATE TABLE questions (_id INTEGER PRIMARY KEY AUTOINCREMENT, accepted_id TEXT NOT NULL, image_name TEXT, question TEXT, explanation TEXT,
  primary_topic_index INTEGER NOT NULL DEFAULT -1, secondary_topic_index INTEGER NOT NULL DEFAULT -1,
  is_flagged INTEGER NOT NULL DEFAULT 0, flagged_time INTEGER NOT NULL DEFAULT 0, flagged_need_upload INTEGER NOT NULL DEFAULT 0,
  last_correct_attempts INTEGER NOT NULL DEFAULT 0);
CREATE TABLE answers (_id INTEGER PRIMARY KEY AUTOINCREMENT, accepted_id TEXT NOT NULL, image_name TEXT, answer TEXT, is_correct INTEGER NOT NULL DEFAULT 0);
CREATE TABLE questions_logs_v2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, accepted_id TEXT NOT NULL, answered_correctly INTEGER, date INTEGER);
CREATE TABLE test_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, duration INTEGER, is_mock INTEGER, result REAL, vehicle_index INTEGER, test_need_upload INTEGER NOT NULL DEFAULT 0);
CREATE TABLE owned_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, unique_id TEXT, user_id TEXT, owned_item_need_upload INTEGER NOT NULL DEFAULT 0);
-- Legacy tables, read only by the static loaders.
CREATE TABLE questions_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, accepted_id TEXT, answered_correctly INTEGER, answering_time INTEGER, is_primary INTEGER);
CREATE TABLE mock_test_results (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, time_spent INTEGER, percent_correct INTEGER, is_primary INTEGER);

INSERT INTO primary_categories (topic_index, name, image, is_locked) VALUES
  (0, 'Alertness', 'category_alertness', 0),
  (1, 'Attitude', 'category_attitude', 0),
  (2, 'Safety and your vehicle', 'category_vehicle', 0),
  (3, 'Weather and road conditions', 'category_weather', 0),
  (4, 'Motorway driving', 'category_motorway', 1),
  (5, 'Traffic signs', 'category_signs', 1);

INSERT INTO questions (accepted_id, question, explanation, primary_topic_index) VALUES
  ('AB0001', 'What should you do before moving off from the kerb?', 'Check your mirrors and blind spot so you know it is safe to pull out.', 0),
  ('AB0002', 'You feel tired on a long journey. What should you do?', 'Stop somewhere safe and rest; tiredness slows your reactions.', 0),
  ('AB0003', 'When is it safe to use a hand-held phone while driving?', 'Never: pull over and park safely before using a phone.', 0),
  ('AB0004', 'Why should you check your mirrors before slowing down?', 'Traffic behind needs to know what you are doing.', 0),
  ('AB0011', 'A driver behind you is following too closely. What should you do?', 'Slow down gradually to increase the gap in front of you.', 1),
  ('AB0012', 'When may you flash your headlights at other road users?', 'Only to let them know you are there.', 1),
  ('AB0013', 'A pedestrian is waiting at a zebra crossing. What should you do?', 'Be ready to stop and give way to pedestrians on the crossing.', 1),
  ('AB0014', 'Another driver makes a mistake in front of you. What should you do?', 'Stay calm and do not react aggressively.', 1),
  ('AB0021', 'How often should you check your tyre pressures?', 'Check them at least once a week, when the tyres are cold.', 2),
  ('AB0022', 'What is the minimum tread depth for car tyres?', 'The legal minimum is 1.6 mm across the central three quarters.', 2),
  ('AB0023', 'Your brakes feel spongy. What is the most likely cause?', 'Air in the brake fluid makes the pedal feel spongy.', 2),
  ('AB0024', 'Why should you keep your windscreen clean?', 'Dirt causes glare and makes hazards harder to see.', 2),
  ('AB0031', 'How much longer can stopping distances be on wet roads?', 'They can be at least double those on dry roads.', 3),
  ('AB0032', 'You are driving in fog. When should you use fog lights?', 'When visibility is seriously reduced, generally below 100 metres.', 3),
  ('AB0033', 'What should you do when driving on icy roads?', 'Drive slowly in the highest gear possible and brake gently.', 3),
  ('AB0034', 'Your car begins to aquaplane. What should you do?', 'Ease off the accelerator and let the car slow down.', 3),
  ('AB0041', 'Which lane should you normally use on a motorway?', 'Keep to the left-hand lane unless overtaking.', 4),
  ('AB0042', 'What should you do when joining a motorway?', 'Give way to traffic already on the motorway and match its speed.', 4),
  ('AB0043', 'Where should you stop if your car breaks down on a motorway?', 'Move onto the hard shoulder or an emergency area if you can.', 4),
  ('AB0044', 'What does a red cross shown above a motorway lane mean?', 'The lane is closed and you must not drive in it.', 4),
  ('AB0051', 'What does a circular sign with a red border usually mean?', 'Circles with red borders give orders that are mostly prohibitive.', 5),
  ('AB0052', 'What shape is a stop sign?', 'The stop sign is octagonal, so it can be recognised even when covered.', 5),
  ('AB0053', 'What do triangular signs usually give?', 'Triangles are warning signs.', 5),
  ('AB0054', 'What do blue circular signs usually give?', 'Blue circles give positive, mandatory instructions.', 5),
  ('AB1001CaseStudy', 'Sam drives home late at night and starts to feel sleepy. What should Sam do?', 'Stop at a safe place and rest before going on.', 0),
  ('AB1002CaseStudy', 'Alex is held up behind a slow tractor on a narrow road. What should Alex do?', 'Be patient and overtake only where it is safe and legal.', 1),
  ('AB1003CaseStudy', 'Jo notices a tyre looks low before a long trip. What should Jo do?', 'Check the pressure and correct it before setting off.', 2);

INSERT INTO answers (accepted_id, answer, is_correct) VALUES
  ('AB0001', 'Check your mirrors and blind spot', 1), ('AB0001', 'Sound the horn', 0), ('AB0001', 'Flash your headlights', 0), ('AB0001', 'Rev the engine', 0),
  ('AB0002', 'Stop at a safe place and rest', 1), ('AB0002', 'Open a window and keep going', 0), ('AB0002', 'Drive faster to get home sooner', 0), ('AB0002', 'Turn up the radio', 0),
  ('AB0003', 'Never', 1), ('AB0003', 'When stopped in traffic', 0), ('AB0003', 'On a quiet road', 0), ('AB0003', 'When driving slowly', 0),
  ('AB0004', 'To know what is happening behind you', 1), ('AB0004', 'To check your hair', 0), ('AB0004', 'To look at your passengers', 0), ('AB0004', 'It is not needed', 0),
  ('AB0011', 'Slow down gradually to increase your gap ahead', 1), ('AB0011', 'Brake sharply', 0), ('AB0011', 'Speed up to get away', 0), ('AB0011', 'Wave them past', 0),
  ('AB0012', 'Only to let them know you are there', 1), ('AB0012', 'To show you are annoyed', 0), ('AB0012', 'To let them pull out', 0), ('AB0012', 'To say thank you', 0),
  ('AB0013', 'Be ready to stop and give way', 1), ('AB0013', 'Wave them across', 0), ('AB0013', 'Sound your horn', 0), ('AB0013', 'Drive on quickly', 0),
  ('AB0014', 'Stay calm and keep your distance', 1), ('AB0014', 'Sound your horn for a long time', 0), ('AB0014', 'Follow them closely', 0), ('AB0014', 'Flash your headlights', 0),
  ('AB0021', 'At least once a week', 1), ('AB0021', 'Once a year', 0), ('AB0021', 'Only at a service', 0), ('AB0021', 'Never', 0),
  ('AB0022', '1.6 mm', 1), ('AB0022', '1 mm', 0), ('AB0022', '2.5 mm', 0), ('AB0022', '4 mm', 0),
  ('AB0023', 'Air in the brake fluid', 1), ('AB0023', 'Worn tyres', 0), ('AB0023', 'A flat battery', 0), ('AB0023', 'Low oil level', 0),
  ('AB0024', 'To reduce glare and see hazards', 1), ('AB0024', 'To save fuel', 0), ('AB0024', 'To keep the wipers working', 0), ('AB0024', 'To pass the MOT only', 0),
  ('AB0031', 'At least double', 1), ('AB0031', 'The same', 0), ('AB0031', 'Half as long', 0), ('AB0031', 'Ten times longer', 0),
  ('AB0032', 'When visibility is seriously reduced', 1), ('AB0032', 'At all times at night', 0), ('AB0032', 'When it is raining lightly', 0), ('AB0032', 'Only on motorways', 0),
  ('AB0033', 'Drive slowly and brake gently', 1), ('AB0033', 'Brake hard and often', 0), ('AB0033', 'Use a low gear at high speed', 0), ('AB0033', 'Follow closely behind others', 0),
  ('AB0034', 'Ease off the accelerator', 1), ('AB0034', 'Brake firmly', 0), ('AB0034', 'Steer sharply', 0), ('AB0034', 'Accelerate hard', 0),
  ('AB0041', 'The left-hand lane', 1), ('AB0041', 'The right-hand lane', 0), ('AB0041', 'The middle lane', 0), ('AB0041', 'Any lane', 0),
  ('AB0042', 'Give way to traffic already on the motorway', 1), ('AB0042', 'Stop at the end of the slip road', 0), ('AB0042', 'Move straight into the right-hand lane', 0), ('AB0042', 'Expect others to give way', 0),
  ('AB0043', 'On the hard shoulder or in an emergency area', 1), ('AB0043', 'In the left-hand lane', 0), ('AB0043', 'On the central reservation', 0), ('AB0043', 'Anywhere you like', 0),
  ('AB0044', 'The lane is closed', 1), ('AB0044', 'The lane is for buses', 0), ('AB0044', 'Speed up in that lane', 0), ('AB0044', 'An accident has been cleared', 0),
  ('AB0051', 'You must not do something', 1), ('AB0051', 'A warning', 0), ('AB0051', 'Directions', 0), ('AB0051', 'Tourist information', 0),
  ('AB0052', 'Octagonal', 1), ('AB0052', 'Round', 0), ('AB0052', 'Square', 0), ('AB0052', 'Triangular', 0),
  ('AB0053', 'Warnings', 1), ('AB0053', 'Orders', 0), ('AB0053', 'Directions', 0), ('AB0053', 'Information', 0),
  ('AB0054', 'Mandatory instructions', 1), ('AB0054', 'Warnings', 0), ('AB0054', 'Prohibitions', 0), ('AB0054', 'Parking rules', 0),
  ('AB1001CaseStudy', 'Stop at a safe place and rest', 1), ('AB1001CaseStudy', 'Drink a coffee and drive on', 0), ('AB1001CaseStudy', 'Drive faster', 0), ('AB1001CaseStudy', 'Open the window', 0),
  ('AB1002CaseStudy', 'Wait for a safe, legal place to overtake', 1), ('AB1002CaseStudy', 'Overtake on the bend', 0), ('AB1002CaseStudy', 'Sound the horn', 0), ('AB1002CaseStudy', 'Follow very closely', 0),
  ('AB1003CaseStudy', 'Check and correct the pressure before setting off', 1), ('AB1003CaseStudy', 'Ignore it', 0), ('AB1003CaseStudy', 'Drive slowly all the way', 0), ('AB1003CaseStudy', 'Check it on return', 0);

PRAGMA user_version = 10;
