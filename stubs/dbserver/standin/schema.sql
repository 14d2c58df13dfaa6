-- The project's stand-in for the desktop program's SQL Server database (a test/try tool, not part of the app):
-- just the tables, views and columns the app uses. T-SQL BIT flags are TINYINT here.
SET DEFAULT_LOCK_TIMEOUT 10000;
CREATE TABLE Magazyn (IDMagazynu INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100), Symbol NVARCHAR(20));
CREATE TABLE Kraj (IDKraju INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100));
CREATE TABLE Rola (IDRoli INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100));
CREATE TABLE Uzytkownik (IDUzytkownika INT IDENTITY PRIMARY KEY, NazwaUzytkownika NVARCHAR(100), Haslo NVARCHAR(100),
  ImieNazwisko NVARCHAR(200), IDRoli INT);
CREATE TABLE Menu (IDMenu INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(200), Warunek NVARCHAR(100));
CREATE TABLE UprawnienieRoli (IDUprawnieniaRoli INT IDENTITY PRIMARY KEY, IDRoli INT, IDMenu INT, Wartosc TINYINT);
CREATE TABLE UprawnieniaDoMagazynow (ID INT IDENTITY PRIMARY KEY, IDMagazynu INT, IDUzytkownika INT, Uprawniony TINYINT);
CREATE TABLE Kontrahent (IDKontrahenta INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(200), NazwaKonta NVARCHAR(200),
  Odbiorca TINYINT DEFAULT 0, Dostawca TINYINT DEFAULT 0, Pracownik TINYINT DEFAULT 0, UlicaLokal NVARCHAR(200),
  Miejscowosc NVARCHAR(100), KodPocztowy NVARCHAR(20), IDKraju INT, OsobaKontaktowa NVARCHAR(200), Telefon NVARCHAR(50),
  Fax NVARCHAR(50), AdresWWW NVARCHAR(200), Email NVARCHAR(200), NIP NVARCHAR(50), Regon NVARCHAR(50),
  Uwagi NVARCHAR(2000), CzyGlownaFirma TINYINT DEFAULT 0);
CREATE TABLE JednostkaMiary (IDJednostkiMiary INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(50));
CREATE TABLE GrupyTowarow (IDGrupyTowarow INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100), IDMagazynu INT);
CREATE TABLE VatRates (IDVatRate INT IDENTITY PRIMARY KEY, Name NVARCHAR(50), Rate DECIMAL(18,4));
CREATE TABLE Towar (IDTowaru INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(255), KodKreskowy NVARCHAR(100), IDJednostkiMiary INT,
  IDMagazynu INT, IDGrupyTowarow INT, IDVatRate INT, StanMinimalny DECIMAL(18,6), StanMaksymalny DECIMAL(18,6),
  Uwagi NVARCHAR(2000), Zdjecie VARBINARY, Usluga TINYINT DEFAULT 0, Produkt TINYINT DEFAULT 0,
  UseSerialNumbers TINYINT DEFAULT 0, Archiwalny TINYINT DEFAULT 0, CenaZakupu DECIMAL(18,4), CenaSprzedazy DECIMAL(18,4),
  DomyslnaMarza DECIMAL(18,4), RentUnitID INT, RentPriceNet DECIMAL(18,4), RentPriceGross DECIMAL(18,4),
  RentDepositNet DECIMAL(18,4), RentDepositGross DECIMAL(18,4));
CREATE TABLE WarehouseLocations (IDWarehouseLocation INT IDENTITY PRIMARY KEY, LocationName NVARCHAR(100),
  LocationCode NVARCHAR(50), IsArchive TINYINT DEFAULT 0, IDMagazynu INT);
CREATE TABLE RodzajRuchuMagazynowego (IDRodzajuRuchuMagazynowego INT PRIMARY KEY, Nazwa NVARCHAR(100), DbName NVARCHAR(100),
  NumberTemplate NVARCHAR(100), IsAccountMandatory TINYINT DEFAULT 0, Operator INT, IDBaseType INT);
CREATE TABLE GrupyKosztow (IDGrupyKosztow INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100));
CREATE TABLE RodzajTransportu (IDRodzajuTransportu INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100));
CREATE TABLE RuchMagazynowy (IDRuchuMagazynowego INT IDENTITY PRIMARY KEY, IDRodzajuRuchuMagazynowego INT,
  NrDokumentu NVARCHAR(50), Data DATETIME, WartoscDokumentu DECIMAL(18,4) DEFAULT 0, Uwagi NVARCHAR(2000), IDMagazynu INT,
  IDKontrahenta INT, IDCompany INT, IDUzytkownika INT, IDGrupyKosztow INT, IDRodzajuTransportu INT,
  TransportNumber NVARCHAR(50), Utworzono DATETIME, Zmodyfikowano DATETIME, Operator INT);
CREATE TABLE ElementRuchuMagazynowego (IDElementuRuchuMagazynowego INT IDENTITY PRIMARY KEY, IDRuchuMagazynowego INT,
  IDTowaru INT REFERENCES Towar(IDTowaru), Ilosc DECIMAL(18,6), CenaJednostkowa DECIMAL(18,4), Uwagi NVARCHAR(2000),
  IDRodzic INT, Uzytkownik INT, NumerSerii NVARCHAR(50), DataWaznosci DATETIME, IDWarehouseLocation INT);
CREATE TABLE PrzesunieciaMM (IDPrzesunieciaMM INT IDENTITY PRIMARY KEY, IDRuchuMagazynowegoZ INT, IDRuchuMagazynowegoDo INT,
  CONSTRAINT FK_PrzesunieciaMM_RuchMagazynowy FOREIGN KEY (IDRuchuMagazynowegoZ) REFERENCES RuchMagazynowy(IDRuchuMagazynowego),
  CONSTRAINT FK_PrzesunieciaMM_RuchMagazynowy1 FOREIGN KEY (IDRuchuMagazynowegoDo) REFERENCES RuchMagazynowy(IDRuchuMagazynowego));
CREATE TABLE ZaleznosciPZWZ (ID INT IDENTITY PRIMARY KEY, IDElementuPZ INT, IDElementuWZ INT, Ilosc DECIMAL(18,6));
CREATE TABLE SerialNumbers (IDSerialNumber INT IDENTITY PRIMARY KEY, IDElementuRuchuMagazynowego INT, Number NVARCHAR(100));
CREATE TABLE Parameters (IDParameter INT IDENTITY PRIMARY KEY, GUID NVARCHAR(36), IntParam INT, DecParam DECIMAL(38,20),
  StringParam NVARCHAR(255));
CREATE TABLE Ustawienia (IDUstawienia INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100), Wartosc NVARCHAR(1000),
  IsAccountMandatory TINYINT);
CREATE TABLE WersjaBazy (IDWersjiBazy INT IDENTITY PRIMARY KEY, Numer NVARCHAR(20));
CREATE TABLE AktywnaLicencja (IDAktywnejLicencji INT IDENTITY PRIMARY KEY, IDPolaczenia NVARCHAR(100), Data DATETIME,
  NazwaKomputera NVARCHAR(100), IPKomputera NVARCHAR(50), NazwaUzytkownika NVARCHAR(100), IDUzytkownika INT);
CREATE TABLE DedykowanaKolumna (ID INT IDENTITY PRIMARY KEY, Nazwa NVARCHAR(100), Tabela NVARCHAR(100), Kolumna NVARCHAR(100),
  Widocznosc NVARCHAR(10), Typ NVARCHAR(20), [Sequence] INT, Mandatory NVARCHAR(10), [Precision] INT, IsLimited NVARCHAR(10));
CREATE TABLE DedicatedComboDict (IDDedicatedComboDict INT IDENTITY PRIMARY KEY, [Table] NVARCHAR(100), ColumnName NVARCHAR(100),
  [Value] NVARCHAR(200));
CREATE TABLE OrderStatus (IDOrderStatus INT IDENTITY PRIMARY KEY, Name NVARCHAR(100), SetUpAction INT, Created DATETIME,
  Modified DATETIME);
CREATE TABLE PaymentTypes (IDPaymentType INT IDENTITY PRIMARY KEY, Name NVARCHAR(100), IsDefault TINYINT, Days INT,
  Created DATETIME, Modified DATETIME);
CREATE TABLE Orders (IDOrder INT IDENTITY PRIMARY KEY, IDOrderType INT, IDOrderStatus INT, IDPaymentType INT, IDAccount INT,
  Number NVARCHAR(50), Remarks NVARCHAR(2000), IDUser INT, IDWarehouse INT, Date DATETIME, IDCurrency INT, IDCompany INT);
CREATE TABLE OrderLines (IDOrderLine INT IDENTITY PRIMARY KEY, IDOrder INT, IDItem INT, Quantity DECIMAL(18,6),
  PriceNet DECIMAL(18,4), PriceGross DECIMAL(18,4), Discount DECIMAL(18,4), IDVat INT, Remarks NVARCHAR(2000), IDUser INT);
CREATE TABLE InvoiceStatus (IDInvoiceStatus INT IDENTITY PRIMARY KEY, Name NVARCHAR(100), SetupAction INT, Created DATETIME,
  Modified DATETIME);
CREATE TABLE Invoices (IDInvoice INT IDENTITY PRIMARY KEY, IDInvoiceType INT, InvoiceStatus NVARCHAR(100), IDPaymentType INT,
  Algorithm INT, IDAccount INT, Number NVARCHAR(50), Remarks NVARCHAR(2000), IDUser INT, IDWarehouse INT,
  InvoiceDate DATETIME, IssuedDate DATETIME, PaymentDate DATETIME, IDCurrency INT, IDVatCurrency INT, IDCompany INT,
  IDCorrection INT, NetValue DECIMAL(18,4), GrossValue DECIMAL(18,4), VatVAlue DECIMAL(18,4));
CREATE TABLE InvoiceLines (IDInvoiceLine INT IDENTITY PRIMARY KEY, IDInvoice INT, ItemName NVARCHAR(255), IDItem INT,
  Quantity DECIMAL(18,6), PriceNet DECIMAL(18,4), PriceGross DECIMAL(18,4), Discount DECIMAL(18,4), IDVat INT,
  Remarks NVARCHAR(2000), IDUser INT);
CREATE TABLE DocumentRelations (IDRelation INT IDENTITY PRIMARY KEY, ID1 INT, IDType1 INT, ID2 INT, IDType2 INT);
CREATE TABLE RentalStatus (IDRentalStatus INT IDENTITY PRIMARY KEY, Name NVARCHAR(100), SetUpAction INT, Created DATETIME,
  Modified DATETIME);
CREATE TABLE RentalUnits (IDRentalUnit INT IDENTITY PRIMARY KEY, Name NVARCHAR(100), Minutes INT, FullUnits TINYINT,
  IsDefault TINYINT, Created DATETIME, Modified DATETIME);
CREATE TABLE RentalDocuments (IDRentalDocument INT IDENTITY PRIMARY KEY, IDDocument INT, IssuedDate DATETIME, DateFrom DATETIME,
  DateTo DATETIME, IDStatus INT, Created DATETIME, Modified DATETIME);
CREATE TABLE RentalDocumentLines (IDRentalDocumentLine INT IDENTITY PRIMARY KEY, IDRelatedDocumentLine INT,
  PriceNet DECIMAL(18,4), PriceGross DECIMAL(18,4), IDVat INT, IDRentalUnit INT, DepositNet DECIMAL(18,4),
  DepositGross DECIMAL(18,4), Created DATETIME, Modified DATETIME);
CREATE TABLE RentalElementsRelations (IDRelation INT IDENTITY PRIMARY KEY, IDRentElement INT, IDReturnElement INT,
  Amount DECIMAL(18,6));

-- Stock of every item: quantity = sum of line quantities times the document's Operator; value = what is left of its receipts.
CREATE VIEW AktualnyStan AS
SELECT t.IDTowaru, t.Nazwa, t.KodKreskowy, j.Nazwa AS Jednostka,
  CAST(COALESCE((SELECT SUM(e.Ilosc * r.Operator) FROM ElementRuchuMagazynowego e
    JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE e.IDTowaru = t.IDTowaru), 0) AS DECIMAL(18,6)) AS SumaIlosci,
  CAST(COALESCE((SELECT SUM((e.Ilosc * r.Operator - COALESCE((SELECT SUM(z.Ilosc) FROM ZaleznosciPZWZ z
      WHERE z.IDElementuPZ = e.IDElementuRuchuMagazynowego), 0)) * e.CenaJednostkowa)
    FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego
    WHERE e.IDTowaru = t.IDTowaru AND e.Ilosc * r.Operator > 0), 0) AS DECIMAL(18,4)) AS SumaWartosci,
  t.IDMagazynu, t.Archiwalny
FROM Towar t LEFT JOIN JednostkaMiary j ON j.IDJednostkiMiary = t.IDJednostkiMiary;

-- Serial numbers now in stock: a serial's movements in minus out is positive; its newest row identifies the line holding it.
CREATE VIEW SerialNumberStock AS
SELECT MAX(sn.IDSerialNumber) AS IDSerialNumber, e.IDTowaru, sn.Number
FROM SerialNumbers sn JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego = sn.IDElementuRuchuMagazynowego
  JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego
GROUP BY e.IDTowaru, sn.Number HAVING SUM(r.Operator * SIGN(e.Ilosc)) > 0;
