-- Stand-in for the host program's SQL Server database: loaded by stubs/com/microsoft/sqlserver/jdbc/SQLServerDriver.java into H2.
CREATE USER IF NOT EXISTS SPRECORD PASSWORD 'sprecord' ADMIN;

CREATE TABLE Channels (
    IDC INT PRIMARY KEY,
    Name NVARCHAR(100) NOT NULL
);

CREATE TABLE Records (
    IDR INT IDENTITY PRIMARY KEY,
    IDC INT NOT NULL REFERENCES Channels (IDC),
    Ext NVARCHAR(20),
    Phone NVARCHAR(40),
    StartTime DATETIME NOT NULL,
    Duration INT NOT NULL
);

INSERT INTO Channels (IDC, Name) VALUES (1, 'Reception'), (2, 'Warehouse'), (3, 'Office');

INSERT INTO Records (IDC, Ext, Phone, StartTime, Duration) VALUES
    (1, '101', '+74951110001', '2026-12-01 09:00:00', 65),
    (2, '101', '+74951110002', '2026-12-01 09:30:00', 120),
    (3, '102', '+74951110003', '2026-12-01 10:00:00', 34),
    (1, '102', '+74951110004', '2026-12-01 11:00:00', 300),
    (2, '102', '+74951110005', '2026-12-01 12:00:00', 47),
    (3, '101', '+74951110006', '2026-12-01 13:00:00', 90),
    (1, '101', '+74951110007', '2026-12-02 09:00:00', 15),
    (2, '101', '+74951110008', '2026-12-02 09:30:00', 210),
    (3, '101', '+74951110009', '2026-12-02 10:00:00', 75),
    (2, '102', '+74951110010', '2026-12-02 11:00:00', 58),
    (3, '102', '+74951110011', '2026-12-02 12:00:00', 133),
    (1, '101', '+74951110012', '2026-12-02 13:00:00', 27);
