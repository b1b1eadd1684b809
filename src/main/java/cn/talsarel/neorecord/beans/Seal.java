/*
 * Enumerates the stamp types, each carrying a byte code from 0 to 27 in declaration order.
 * getSealByCode maps a stored code back to a constant, falling back to happy. getSealSourceID maps
 * a constant's name to its small drawable, and a null name gets the default stamp drawable.
 */
package cn.talsarel.neorecord.beans;

import cn.talsarel.yiqian.R;

/**
 * 印章对象，用于存放印章id，name等属性
 */
public enum Seal{
	/**
	 * Codes here equal each constant's position, from happy at 0 to height at 27. New constants
	 * need a code that no existing constant uses, or getSealByCode returns whichever comes first.
	 */
	happy((byte) 0), cry((byte) 1), kiss((byte) 2), angry((byte) 3), sunny((byte) 4), cloudy((byte) 5), rain(
			(byte) 6), snow((byte) 7), sleep((byte) 8), sports((byte) 9), car((byte) 10), crown(
			(byte) 11), cake((byte) 12), party((byte) 13), flower((byte) 14), toys((byte) 15), eat(
			(byte) 16), injections((byte) 17), gift((byte) 18), bottle((byte) 19), photos((byte) 20), lollipop((byte) 21), climb(
			(byte) 22), love((byte) 23), scenery((byte) 24), mcdonalds((byte) 25), icecream((byte) 26), height(
			(byte) 27);

	private byte code;

	public byte getCode() {
		return code;
	}

	private Seal(byte code) {
		this.code = code;
	}

	/**
	 * 根据印章号码获得印章对象，找不到时返回happy
	 */
	public static Seal getSealByCode(byte code) {
		// Linear scan over all 28 constants. Unknown codes such as 28 or -1 fall through to happy,
		// which cannot be told apart from a real code 0.
		for (Seal seal : Seal.values()) {
			if (seal.getCode() == code)
				return seal;
		}
		return happy;

	}


	/**
	 * 根据名称获取资源id
	 */
	public static int getSealSourceID(String key) {
		// -1 survives only through the default branch. Every current constant has a case, so a
		// constant added without a case would return -1.
		int sourceId = -1;
		if(key == null){
			return R.drawable.seal_default_lt;
		}else {
			// valueOf matches the exact, case-sensitive constant name and throws
			// IllegalArgumentException for anything else, e.g. "Happy". A null key never gets here
			// because it is handled above.
			Seal seal = Seal.valueOf(key);
			// The cases are not in declaration order (party comes before cake and crown), but
			// since each case is matched by constant this has no effect.
			switch (seal) {
			case happy:
				sourceId = R.drawable.seal_small_happy;
				break;
			case cry:
				sourceId = R.drawable.seal_small_cry;
				break;
			case kiss:
				sourceId = R.drawable.seal_small_kiss;
				break;
			case angry:
				sourceId = R.drawable.seal_small_angry;
				break;
			case sunny:
				sourceId = R.drawable.seal_small_sunny;
				break;
			case cloudy:
				sourceId = R.drawable.seal_small_cloudy;
				break;
			case rain:
				sourceId = R.drawable.seal_small_rain;
				break;
			case snow:
				sourceId = R.drawable.seal_small_snow;
				break;
			case sleep:
				sourceId = R.drawable.seal_small_sleep;
				break;
			case sports:
				sourceId = R.drawable.seal_small_sports;
				break;
			case car:
				sourceId = R.drawable.seal_small_car;
				break;
			case party:
				sourceId = R.drawable.seal_small_party;
				break;
			case flower:
				sourceId = R.drawable.seal_small_flower;
				break;
			case toys:
				sourceId = R.drawable.seal_small_toys;
				break;
			case eat:
				sourceId = R.drawable.seal_small_eat;
				break;
			case injections:
				sourceId = R.drawable.seal_small_injections;
				break;
			case gift:
				sourceId = R.drawable.seal_small_gift;
				break;
			case bottle:
				sourceId = R.drawable.seal_small_bottle;
				break;
			case photos:
				sourceId = R.drawable.seal_small_photos;
				break;
			case lollipop:
				sourceId = R.drawable.seal_small_lollipop;
				break;
			case climb:
				sourceId = R.drawable.seal_small_climb;
				break;
			case cake:
				sourceId = R.drawable.seal_small_cake;
				break;
			case crown:
				sourceId = R.drawable.seal_small_crown;
				break;
			case height:
				sourceId = R.drawable.seal_small_height;
				break;
			case icecream:
				sourceId = R.drawable.seal_small_icecream;
				break;
			case love:
				sourceId = R.drawable.seal_small_love;
				break;
			case mcdonalds:
				sourceId = R.drawable.seal_small_mcdonalds;
				break;
			case scenery:
				sourceId = R.drawable.seal_small_scenery;
				break;
			default:
				break;
			}
		}
	return sourceId;
	}

}
