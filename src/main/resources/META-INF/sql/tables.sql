create table Vbk (
	kod VARCHAR(75) not null primary key,
	nazvanie_ru VARCHAR(255),
	nazvanie_tj VARCHAR(255)
);
