-- The project's stand-in for the desktop program's SQL Server database (a test/try tool, not part of the app):
-- what the desktop program would have made. Login: user 'admin', password 'admin' (Haslo = Base64(MD5), as utils/MD5Cypher).
-- 'Android User' (password 'android') is the device account the app leaves out of its user list. No activation key.
INSERT INTO WersjaBazy (Numer) VALUES ('6.3.8.0');
INSERT INTO Magazyn (Nazwa, Symbol) VALUES ('Magazyn główny', 'MG'), ('Magazyn 2', 'M2');
INSERT INTO Rola (Nazwa) VALUES ('Administrator');
INSERT INTO Uzytkownik (NazwaUzytkownika, Haslo, ImieNazwisko, IDRoli) VALUES
  ('admin', 'ISMvKXpXpadDiUoOSoAfww==', 'Administrator', 1), ('Android User', 'wxsyNkzhnKj80VCkF+zOWA==', 'Android User', 1);
INSERT INTO UprawnieniaDoMagazynow (IDMagazynu, IDUzytkownika, Uprawniony) SELECT m.IDMagazynu, u.IDUzytkownika, 1 FROM Magazyn m, Uzytkownik u;
INSERT INTO Menu (Nazwa) VALUES ('Towary'), ('Dokumenty'), ('Arkusze spisowe'), ('Zmiana lokalizacji (ZL)'),
  ('Utwórz nowy remanent'), ('Dodaj Towar'), ('Edytuj Towar'), ('Usuń Towar');
INSERT INTO Menu (Nazwa) SELECT a.x || ' ' || b.y FROM
  (VALUES ('Dodaj'), ('Edytuj'), ('Usuń'), ('Dodaj element'), ('Edytuj element'), ('Usuń element')) a(x) CROSS JOIN
  (VALUES ('PZ'), ('WZ'), ('PW'), ('RW'), ('MM'), ('ZL'), ('OF'), ('ZO'), ('ZD'), ('FV'), ('FK'), ('PRO'), ('WY'), ('ZW')) b(y);
INSERT INTO UprawnienieRoli (IDRoli, IDMenu, Wartosc) SELECT 1, IDMenu, 1 FROM Menu;
INSERT INTO RodzajRuchuMagazynowego (IDRodzajuRuchuMagazynowego, Nazwa, DbName, NumberTemplate, Operator) VALUES
  (1, 'Przyjęcie na magazyn', 'Dostawa', 'PZ/$$$$/yyyy', 1), (2, 'Wydanie z magazynu', 'Sprzedaz', 'WZ/$$$$/yyyy', -1),
  (5, 'Remanent', 'Remanent', 'R/$$$$/yyyy', 0), (6, 'Korekta stanu magazynu', 'Korekta', 'K/$$$$/yyyy', 1),
  (7, 'Arkusz spisowy', 'ArkuszSpisowy', 'AS/$$$$/yyyy', 0), (9, 'Przesunięcie międzymagazynowe', 'PrzesuniecieMM', 'MM/$$$$/yyyy', 1),
  (10, 'Rozchód wewnętrzny', 'RozchodWewnetrzny', 'RW/$$$$/yyyy', -1), (11, 'Przychód wewnętrzny', 'PrzychodWewnetrzny', 'PW/$$$$/yyyy', 1),
  (14, 'Zamówienie do dostawcy', 'ZamowienieDoDostawcy', 'ZD/$$$$/yyyy', 0),
  (15, 'Zamówienie od odbiorcy', 'ZamowienieOdOdbiorcy', 'ZO/$$$$/yyyy', 0), (16, 'Oferta', 'Oferta', 'OF/$$$$/yyyy', 0),
  (17, 'Faktura', 'Faktura', 'FV/$$$$/yyyy', 0), (18, 'Korekta faktury', 'KorektaFaktury', 'FK/$$$$/yyyy', 0),
  (20, 'Faktura proforma', 'FakturaProforma', 'PRO/$$$$/yyyy', 0), (25, 'Wypożyczenie', 'Wypozyczenie', 'WY/$$$$/yyyy', -1),
  (26, 'Zwrot Wypożyczenia', 'ZwrotWypozyczenia', 'ZW/$$$$/yyyy', 1), (27, 'Zmiana lokalizacji', 'ZmianaLokalizacji', 'ZL/$$$$/yyyy', 1);
INSERT INTO Ustawienia (Nazwa, Wartosc) VALUES ('MetodaLiczeniaWartosci', 'FIFO'), ('WarehouseLocations', 'Tak'),
  ('NumerySeryjne', 'Tak'), ('SerialsUniqueness', 'Global'), ('Serie', 'Tak'), ('CenaBranaZKartoteki', 'Nie'),
  ('InvoiceAlgorithm', 'Question'), ('DefaultCurrency', '1');
INSERT INTO Kraj (Nazwa) VALUES ('Polska'), ('Niemcy'), ('Czechy');
INSERT INTO Kontrahent (Nazwa, NazwaKonta, UlicaLokal, Miejscowosc, KodPocztowy, IDKraju, NIP, CzyGlownaFirma) VALUES
  ('Firma Przykładowa Sp. z o.o.', 'Firma Przykładowa', 'ul. Główna 1', 'Warszawa', '00-001', 1, '5250000001', 1);
INSERT INTO Kontrahent (Nazwa, NazwaKonta, Odbiorca, Dostawca, Miejscowosc, IDKraju, NIP) VALUES
  ('Hurtownia Testowa', 'Hurtownia Testowa', 1, 1, 'Kraków', 1, '6760000002');
INSERT INTO JednostkaMiary (Nazwa) VALUES ('szt.'), ('kg'), ('m'), ('l'), ('opak.');
INSERT INTO VatRates (Name, Rate) VALUES ('23%', 23), ('8%', 8), ('5%', 5), ('0%', 0), ('zw.', 0);
INSERT INTO OrderStatus (Name, SetUpAction, Created) VALUES ('Nowe', 1, NOW()), ('W realizacji', 2, NOW()), ('Zrealizowane', 4, NOW());
INSERT INTO InvoiceStatus (Name, SetupAction, Created) VALUES ('Wystawiona', 1, NOW()), ('Zapłacona', 2, NOW());
INSERT INTO RentalStatus (Name, SetUpAction, Created) VALUES ('Wypożyczone', 1, NOW()), ('Zwrócone', 8, NOW());
INSERT INTO PaymentTypes (Name, IsDefault, Days, Created) VALUES ('Gotówka', 1, 0, NOW()), ('Przelew', 0, 14, NOW());
INSERT INTO RentalUnits (Name, Minutes, FullUnits, IsDefault, Created) VALUES ('Godzina', 60, 1, 0, NOW()), ('Doba', 1440, 1, 1, NOW());
INSERT INTO WarehouseLocations (LocationName, LocationCode, IDMagazynu) VALUES ('Regał A', 'A1', 1), ('Regał B', 'B1', 1), ('Regał A', 'A1', 2);
-- One item with stock, received on one receipt at location A1.
INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, CenaZakupu, CenaSprzedazy, DomyslnaMarza)
  VALUES ('Śruba M6', '5901234123457', 1, 1, 1, 10, 15, 50);
INSERT INTO RuchMagazynowy (IDRodzajuRuchuMagazynowego, NrDokumentu, Data, WartoscDokumentu, Uwagi, IDMagazynu, IDKontrahenta,
  IDCompany, IDUzytkownika, Utworzono, Zmodyfikowano, Operator)
  VALUES (1, 'PZ/0001/2024', '2024-01-02 10:00:00', 100, '', 1, 2, 1, 1, '2024-01-02 10:00:00', '2024-01-02 10:00:00', 1);
INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uwagi, Uzytkownik, IDWarehouseLocation)
  VALUES (1, 1, 10, 10, '', 1, 1);
