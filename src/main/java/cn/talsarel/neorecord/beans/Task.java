/*
 * Defines a task record with name, tags, content, id and a byte type code, plus static lookups
 * over two enums: TopType (top categories, each carrying a server-side integer code) and Tag
 * (subcategories). getTagsByType expands a category into its tags, and getTagTitle, getTitle and
 * getImgSrc map enum values to Android resource ids. getTagEnum and getTagByStr go the other way,
 * matching a Chinese title string to a tag, and getTopType turns a server code back into a
 * TopType.
 */
package cn.talsarel.neorecord.beans;

import cn.talsarel.yiqian.R;

import java.util.ArrayList;

/**
 * 待完成任务
 */
public class Task {

	private String taskName;
	private String tags;
	private String content;
	private int id; //任务id
	/**
	 * Holds one of the negative TASK_OF_* codes or any other byte the caller sets; getTaskType
	 * widens it to int, so TASK_OF_RECORD comes back as -4.
	 */
	private byte taskType;

	public static final byte TASK_OF_CHANGEIMG = (byte)-1;//任务的内容就是图片
	public static final byte TASK_OF_HEIGHT = (byte)-2;//身高任务
	public static final byte TASK_OF_WEIGHT = (byte)-3;//体重任务
	public static final byte TASK_OF_RECORD = (byte)-4;//足迹任务
	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(byte taskType) {
		this.taskType = taskType;
	}

	public enum TopType {
		/**
		 * The numbers are server codes rather than ordinals, and getTopType searches them; tale,
		 * science and joke have no case in getTagsByType or getTitle.
		 */
		lastTask(-1),collection(6),vaccination(5), nurture(0), game(1), diet(2), daily(3), health(4), tale(101), science(102), joke(103);

		private int typeInServer;
		
		public int getTypeInServer() {
			return typeInServer;
		}
		
		TopType(int type){
			typeInServer = type;
		}
	}
	
	
	/**
	 * getTagEnum returns ordinal() values, so reordering or inserting constants here changes the
	 * integers it produces.
	 */
	public enum Tag {
		physiology,//生理
		psychology,//心理
		nutrition,//营养
		bigMove,
		detailMove,
		cognitive,//认知
		language,//语言
		selfcare,//生活自理
		socialBehavior,//社会行为
		mood,//情绪
		diet,//饮食
		drinking,//饮水
		sleeping,//睡眠
		bath,//三浴
		shit,//二便
		vaccination,//疫苗接种
		health,//卫生
	}

	/**
	 * 通过topType获得该大类下所有的小类tag
	 */
	public static ArrayList<Tag> getTagsByType(TopType topType) {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		// Only six categories add tags; lastTask, collection, tale, science and joke fall through
		// and return an empty list, not null.
		switch (topType) {
		case nurture:
			tags.add(Tag.physiology);
			tags.add(Tag.psychology);
			tags.add(Tag.nutrition);
			break;
		case game:
			tags.add(Tag.bigMove);
			tags.add(Tag.detailMove);
			tags.add(Tag.cognitive);
			tags.add(Tag.language);
			tags.add(Tag.selfcare);
			tags.add((Tag.socialBehavior));
			tags.add((Tag.mood));
			break;
		case diet:
			tags.add(Tag.diet);
			tags.add(Tag.drinking);
			break;
		case daily:
			tags.add(Tag.sleeping);
			tags.add(Tag.shit);
			tags.add(Tag.bath);
			break;
		case health:
			tags.add(Tag.health);
			break;
		case vaccination:
			tags.add(Tag.vaccination);
			break;
		}

		return tags;
	}

	/**
	 * Builds a list of string resource ids in input order, skipping any tag whose getTagTitle is
	 * -1. With the current cases, vaccination and health are skipped, so [diet, health] yields
	 * just the diet title id.
	 */
	public static ArrayList<Integer> getTagTitles(ArrayList<Tag> tags) {
		ArrayList<Integer> tagStrs = new ArrayList<Integer>();
		for (Tag t : tags) {
			int tagId = getTagTitle(t);
			if (tagId != -1) {
				tagStrs.add(tagId);
			}
		}
		return tagStrs;
	}

	/**
	 * 获取小类tag名字
	 */
	public static int getTagTitle(Tag t) {
		// Stays -1 for tags that have no case below (vaccination and health), and getTagTitles
		// filters on that value.
		int tagID = -1;
		switch (t) {
		case physiology:
			tagID = R.string.physiology;
			break;
		case psychology:
			tagID = R.string.psychology;
			break;
		case nutrition:
			tagID = R.string.nutrition;
			break;
		case bigMove:
			tagID = R.string.bigMove;
			break;
		case detailMove:
			tagID = R.string.detailMove;
			break;
		case cognitive:
			tagID = R.string.cognitive;
			break;
		case language:
			tagID = R.string.language;
			break;
		case selfcare:
			tagID = R.string.selfcare;
			break;
		case socialBehavior:
			tagID = R.string.socialBehavior;
			break;
		case mood:
			tagID = R.string.mood;
			break;
		case diet:
			tagID = R.string.diet;
			break;
		case drinking:
			tagID = R.string.drinking;
			break;
		case sleeping:
			tagID = R.string.sleeping;
			break;
		case bath:
			tagID = R.string.bath;
			break;
		case shit:
			tagID = R.string.shit;
			break;
		}
		return tagID;
	}

	public static int getTitle(TopType top) {
		// Left at -1 for tale, science and joke, which have no case here.
		int titleID = -1;
		switch (top) {
		case nurture:
			titleID = R.string.nurture;
			break;
		case game:
			titleID = R.string.game;
			break;
		case diet:
			titleID = R.string.diet;
			break;
		case daily:
			titleID = R.string.daily;
			break;
		case health:
			titleID = R.string.health;
			break;
		case vaccination:
			titleID = R.string.vaccination;
			break;
		case collection:
			titleID = R.string.collection;
			break;
		case lastTask:
			titleID = R.string.lastTask;
			break;
		}
		return titleID;
	}
	
	public static ArrayList<Integer> getTagEnum(String tagTitle){
		// A null title gives null rather than an empty list, so callers must check both.
		if(tagTitle == null){
			return null;
		}
		ArrayList<Integer> tags = new ArrayList<Integer>();
		// The checks run in order and stop at the first substring match, so the list holds at most
		// one ordinal. A title containing both 生理 and 心理 yields only physiology's ordinal, and a
		// title matching nothing yields an empty list.
		if(tagTitle.contains("生理")){
			tags.add(Tag.physiology.ordinal());
		} else if(tagTitle.contains("心理")){
			tags.add(Tag.psychology.ordinal());
		} else if(tagTitle.contains("营养")){
			tags.add(Tag.nutrition.ordinal());
		} else if(tagTitle.contains("大动作")){
			tags.add(Tag.bigMove.ordinal());
		} else if(tagTitle.contains("精细动作")){
			tags.add(Tag.detailMove.ordinal());
		} else if(tagTitle.contains("认知")){
			tags.add(Tag.cognitive.ordinal());
		} else if(tagTitle.contains("语言")){
			tags.add(Tag.language.ordinal());
		} else if(tagTitle.contains("生活自理")){
			tags.add(Tag.selfcare.ordinal());
		} else if(tagTitle.contains("社会行为")){
			tags.add(Tag.socialBehavior.ordinal());
		} else if(tagTitle.contains("饮食")){
			tags.add(Tag.diet.ordinal());
		} else if(tagTitle.contains("饮水")){
			tags.add(Tag.drinking.ordinal());
		} else if(tagTitle.contains("睡眠")){
			tags.add(Tag.sleeping.ordinal());
		} else if(tagTitle.contains("二便")){
			tags.add(Tag.shit.ordinal());
		} else if(tagTitle.contains("三浴")){
			tags.add(Tag.bath.ordinal());
		}else if(tagTitle.contains("疫苗")){
			tags.add(Tag.vaccination.ordinal());
		}else if(tagTitle.contains("卫生")){
			tags.add(Tag.health.ordinal());
		}else if(tagTitle.contains("情绪")){
			tags.add(Tag.mood.ordinal());
		}
		return tags;
	}

	public static TopType getTopType(int typeInServer){
		TopType result = null;
		// Linear search over the declared constants. For example, 6 returns collection and 101
		// returns tale, while any code not listed, such as 7, leaves result null.
		for(TopType t : TopType.values()){
			if(t.getTypeInServer() == typeInServer){
				result = t;
				break;
			}
		}
		return result;
	}
	
	public static int getImgSrc(Tag t) {
		// This fallback icon comes from another package's R class. Every current Tag constant has
		// a case below, so it is returned only for a constant added later without a case.
		int src = com.weibo.android.R.drawable.icon;
		switch (t) {
		case physiology:
			src = R.drawable.icon_system;
			break;
		case psychology:
			src = R.drawable.icon_system;
			break;
		case nutrition:
			src = R.drawable.icon_chest;
			break;
		case bigMove:
			src = R.drawable.icon_system;
			break;
		case detailMove:
			src = R.drawable.icon_chest;
			break;
		case cognitive:
			src = R.drawable.icon_system;
			break;
		case language:
			src = R.drawable.icon_chest;
			break;
		case selfcare:
			src = R.drawable.icon_system;
			break;
		case socialBehavior:
			src = R.drawable.icon_system;
			break;
		case mood:
			src = R.drawable.icon_chest;
			break;
		case diet:
			src = R.drawable.icon_chest;
			break;
		case drinking:
			src = R.drawable.icon_system;
			break;
		case sleeping:
			src = R.drawable.icon_system;
			break;
		case bath:
			src = R.drawable.icon_knowledge;
			break;
		case shit:
			src = R.drawable.icon_system;
			break;
		case health:
			src = R.drawable.icon_system;
			break;
		case vaccination:
			src = R.drawable.icon_system;
			break;
		}
		return src;
	}
	
	public static Tag getTagByStr(String tagTItle){
		Tag t = null;
		// Uses the same substring order as getTagEnum but returns the Tag itself. A null title, or
		// one matching none of the substrings, gives null.
		if(tagTItle != null){
			if(tagTItle.contains("生理")){
				t = Tag.physiology;
			}else if(tagTItle.contains("心理")){
				t = Tag.psychology;
			}else if(tagTItle.contains("营养")){
				t = Tag.nutrition;
			}else if(tagTItle.contains("大动作")){
				t = Tag.bigMove;
			}else if(tagTItle.contains("精细动作")){
				t = Tag.detailMove;
			}else if(tagTItle.contains("认知")){
				t = Tag.cognitive;
			}else if(tagTItle.contains("语言")){
				t = Tag.language;
			}else if(tagTItle.contains("生活自理")){
				t = Tag.selfcare;
			}else if(tagTItle.contains("社会行为")){
				t = Tag.socialBehavior;
			}else if(tagTItle.contains("饮食")){
				t = Tag.diet;
			}else if(tagTItle.contains("饮水")){
				t = Tag.drinking;
			}else if(tagTItle.contains("睡眠")){
				t = Tag.sleeping;
			}else if(tagTItle.contains("二便")){
				t = Tag.shit;
			}else if(tagTItle.contains("三浴")){
				t = Tag.bath;
			}else if(tagTItle.contains("疫苗")){
				t = Tag.vaccination;
			}else if(tagTItle.contains("卫生")){
				t = Tag.health;
			}else if(tagTItle.contains("情绪")){
				t = Tag.mood;
			}
		}
		return t;
	}
	
}
