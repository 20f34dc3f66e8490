/*
 * Keeps program-wide settings as public static fields that any code in the package can read or
 * reassign at run time, plus one string holding the interface texts.
 */
package T;

final class Config {

	 public static int backgroundColor = 0x01C0C0C0;
	  public static int letterColor = 0x01000000;
	  public static int menuFlagsT = 0x01001838;
	  public static int letterSpacing = 0x01000101;
	  public static int menuZero = 0;
	  // Cyrillic letter range: 'А' .. 'я'
	  public static short firstLetter = 0x0410;
	  /**
	   * Stored as 16-bit shorts so they compare directly with char codes; 0x044F - 0x0410 + 1
	   * gives 64 codes in the range.
	   */
	  public static short lastLetter = 0x044F;
	  public static byte menuByteL = 0x01;
	  public static byte menuByteC = 0x01;
	  public static byte menuByteV = 0x00;
	  public static byte fontSetting = 0x41;
	  public static byte menuByteK = 0x45;
	  public static short splashFlags = 0x0100;
	  
	  /**
	   * Entries are separated by '|', and the last entry is followed by '|' as well. Some entries
	   * carry their own line breaks or padding, so splitting must keep each piece unchanged.
	   */
	  public static String texts = 
		  "Список глав|Читать|Настройки|Помощь|O программе|Выход|Найти|Назад|подготовка...|Книга повреждена\n\n|поиск...|Текст не найден|Информация|Время: |\nПозиция:\n  |%)\nРазмер:\n  |Дальше|Выбор|Шрифт|минимальный|мелкий|средний|крупный|Жирный|Всегда свет|Автолистание|с подсветкой|с вибрацией|плавное|Переносы|по словам|по слогам|Цвет букв/фона|Яркость|Пароль|Ввод|Пароль неверен|b)\nОсталось читать:\n  |Слишком большая глава\n|Выравнивание|Книга подготовлена | Bookshop.example (info@bookshop.example)                                                                                |.\nОфф. сайт http://bookshop.example|Инструкция:\n8 - вниз на одну строку,\n2 - вверх на одну строку,\n9 или левая функциональная клавиша - вниз на одну страницу,\n3 - вверх на одну страницу,\n1 - начало текста,\n7 - конец текста,\n5 - переключить автолистание,\n4 - замедлить автолистание,\n6 - ускорить автолистание,\n0 - поиск,\n# и 0 - повторить поиск,\n* и 1..9 - поставить закладку,\n# и 1..9 - перейти на закладку,\nвызов - информация,\nправая функциональная клавиша-выход.|";
	  
	
}
