package com.syvalin.analyzer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int background = 0x7f05001c;
        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070079;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int pdf_50_dbm = 0x7f0d0078;
        public static int pdf_80_dbm = 0x7f0d0079;
        public static int pdf_analyzer_raport_pomiarowy = 0x7f0d007a;
        public static int pdf_analyzer_syvalin_ai = 0x7f0d007b;
        public static int pdf_application_pdf = 0x7f0d007c;
        public static int pdf_bez_nazwy = 0x7f0d007d;
        public static int pdf_bez_pomiaru_tor_nie_dostarczy_danych = 0x7f0d007e;
        public static int pdf_bluetooth_klasyczny = 0x7f0d007f;
        public static int pdf_bluetooth_le = 0x7f0d0080;
        public static int pdf_brak_danych_w_tej_sesji = 0x7f0d0081;
        public static int pdf_co_teraz = 0x7f0d0082;
        public static int pdf_deprecation = 0x7f0d0083;
        public static int pdf_dzien_dobry_n_nprosze_o_konsultacje_mojego_rapor = 0x7f0d0084;
        public static int pdf_kana = 0x7f0d0085;
        public static int pdf_kat_jest_schematyczny_diagram_pokazuje_wy_acznie = 0x7f0d0086;
        public static int pdf_kazdy_kafelek_to_jeden_tor_wartosc_status_i_jako = 0x7f0d0087;
        public static int pdf_koszt_konsultacji_50_z_n_n_wys_ane_z_aplikacji_a = 0x7f0d0088;
        public static int pdf_mapa_otoczenia_radiowego = 0x7f0d0089;
        public static int pdf_najsilniejszy_odczyt_w_tej_chwili = 0x7f0d008a;
        public static int pdf_niedostepne_szczego_y_w_raporcie = 0x7f0d008b;
        public static int pdf_os_czasu_sesji = 0x7f0d008c;
        public static int pdf_os_czasu_sesji_ciag_dalszy = 0x7f0d008d;
        public static int pdf_pe_ne_rekordy_probki_okno_kody_w_aneksie_technic = 0x7f0d008e;
        public static int pdf_pierscien_pokazuje_wy_acznie_rozk_ad_torow_nie_j = 0x7f0d008f;
        public static int pdf_plansza_torow_co_zmierzono = 0x7f0d0090;
        public static int pdf_podstawa_wyniku = 0x7f0d0091;
        public static int pdf_poziom_w_skali_logarytmicznej_wzgledem_najwyzsze = 0x7f0d0092;
        public static int pdf_promien_rosnie_ze_spadkiem_sygna_u_kontur_wpis_z = 0x7f0d0093;
        public static int pdf_punktow_dostepowych_wi_fi_w_zasiegu_sieci_nie_ur = 0x7f0d0094;
        public static int pdf_raport_analyzera_w_za_aczniku_pdf_n = 0x7f0d0095;
        public static int pdf_raport_ze_skanu_pomieszczenia = 0x7f0d0096;
        public static int pdf_si_a_odbioru_dbm = 0x7f0d0097;
        public static int pdf_si_a_odbioru_ranking = 0x7f0d0098;
        public static int pdf_siec = 0x7f0d0099;
        public static int pdf_skala_w_dbm_nie_odleg_osc_kontur_wpis_z_pamieci_ = 0x7f0d009a;
        public static int pdf_spektrum_kana_ow_wi_fi = 0x7f0d009b;
        public static int pdf_sprawdzone_wynik_sie_na_nich_opiera_pomiar_lub_r = 0x7f0d009c;
        public static int pdf_system = 0x7f0d009d;
        public static int pdf_ten_telefon = 0x7f0d009e;
        public static int pdf_torow = 0x7f0d009f;
        public static int pdf_urzadzen_bluetooth_w_zasiegu = 0x7f0d00a0;
        public static int pdf_wnioski_koncowe_i_zalecenia = 0x7f0d00a1;
        public static int pdf_wpisow_z_biezacej_sesji_reszte_podano_z_wiekiem = 0x7f0d00a2;
        public static int pdf_wskaznik_anomalii = 0x7f0d00a3;
        public static int pdf_wykonaj_pomiar_porownawczy_w_zaufanym_otoczeniu_ = 0x7f0d00a4;
        public static int pdf_wykres_torow_pomiarowych = 0x7f0d00a5;
        public static int pdf_wynik_opisuje_te_sesje_pomiarowa_powtorz_skan_w_ = 0x7f0d00a6;
        public static int pdf_wyniki_obserwacji_srodowiskowych = 0x7f0d00a7;
        public static int pdf_wype_nienie_odczyt_tej_sesji = 0x7f0d00a8;
        public static int pdf_wys_ane_z_aplikacji_analyzer = 0x7f0d00a9;
        public static int pdf_wyslij_raport_do_analizy_przez_eksperta_50_z = 0x7f0d00aa;
        public static int pdf_wyslij_raport_do_konsultacji = 0x7f0d00ab;
        public static int pdf_wyslij_raport_na_e_mail = 0x7f0d00ac;
        public static int pdf_wyslij_te_wiadomosc_na_swoj_adres_e_mail_aby_zac = 0x7f0d00ad;
        public static int pdf_wysokosc_s_upka_najsilniejszy_odczyt_na_kanale_l = 0x7f0d00ae;
        public static int pdf_yyyy_mm_dd_hh_mm = 0x7f0d00af;
        public static int pdf_zapisz_lub_wyslij_raport_pdf = 0x7f0d00b0;
        public static int pdf_zastrzezenia_przeczytaj_przed_wyciagnieciem_wnio = 0x7f0d00b1;
    }

    public static final class style {
        private style() {}
        public static int Theme_Analyzer = 0x7f0e00f9;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int full_backup_rules = 0x7f100002;
    }
}
