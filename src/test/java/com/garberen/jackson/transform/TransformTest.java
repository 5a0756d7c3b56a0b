/*
 * Tests TransformModule by declaring a property list for each class with createTransform and put,
 * registering the module on an ObjectMapper, and checking the JSON written and the objects read
 * back. Properties come from fields, getter and setter pairs, renamed members, builder members and
 * lambdas. A constructor callback can see the JSON tree before the properties are applied. One
 * class's transform can extend another's. Declaration and mapping errors are checked last.
 */
package com.garberen.jackson.transform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TransformTest
{
    /**
     * No member is named title, so the "title" property resolves through getTitle and setTitle,
     * while "name" and "count" are reached as fields.
     */
    public static class Item
    {
        private String name;
        private int count;
        private String text;

        public String getTitle()
        {
            return text;
        }

        public void setTitle(String title)
        {
            text = title;
        }
    }

    /**
     * Person has only final fields and a constructor, so reading it relies on PersonBuilder.
     */
    public static class Person
    {
        private final String name;
        private final int age;
        private final String city;

        public Person(String name, int age, String city)
        {
            this.name = name;
            this.age = age;
            this.city = city;
        }
    }

    /**
     * The builder has no fields named age or city, so those properties resolve through setAge and
     * the fluent city method, and "name" resolves to the field.
     */
    public static class PersonBuilder
    {
        private String name;
        private int years;
        private String town;

        public void setAge(int age)
        {
            years = age;
        }

        public PersonBuilder city(String city)
        {
            town = city;
            return this;
        }

        public Person build()
        {
            return new Person(name, years, town);
        }
    }

    public static class Box<V>
    {
        private V value;
        private List<Long> numbers;
    }

    public static class Animal
    {
        private String name;
        private int legs;
    }

    /**
     * The test fields are not inherited through Jackson annotations; Dog gets Animal's properties
     * only through extend.
     */
    public static class Dog extends Animal
    {
        private boolean good;
    }

    private static ObjectMapper mapper(TransformModule module)
    {
        return new ObjectMapper().registerModule(module);
    }

    private static TransformModule itemModule()
    {
        TransformModule module = new TransformModule();
        // The third argument names the member behind a JSON key, so "qty" reads and writes the
        // field count.
        module.createTransform(Item.class)
            .put("name", String.class)
            .put("qty", int.class, "count")
            .put("title", String.class);
        return module;
    }

    @Test
    public void writesFieldsGettersAndRenamedFieldsLeavingOutNull() throws Exception
    {
        Item item = new Item();
        item.count = 2;
        item.text = "T";
        // name is null, so "name" is left out; the remaining keys follow put order.
        assertEquals("{\"qty\":2,\"title\":\"T\"}", mapper(itemModule()).writeValueAsString(item));
    }

    @Test
    public void readsThroughFieldsAndSettersSkippingUnknownFields() throws Exception
    {
        ObjectMapper mapper = mapper(itemModule());
        // Unknown keys are skipped whole, including the nested "name" inside "extra", which must
        // not overwrite item.name ("a").
        Item item = mapper.readValue(
            "{\"extra\":{\"deep\":[1,{\"name\":\"x\"}]},\"name\":\"a\",\"more\":2,\"qty\":3,\"title\":\"T\"}", Item.class);
        assertEquals("a", item.name);
        assertEquals(3, item.count);
        assertEquals("T", item.text);
        // A JSON null reads as a null Item.
        assertNull(mapper.readValue("null", Item.class));
    }

    @Test
    public void readsThroughBuilder() throws Exception
    {
        TransformModule module = new TransformModule();
        module.createTransform(Person.class, PersonBuilder.class)
            .put("name", String.class)
            .put("age", int.class)
            .put("city", String.class);
        Person person = mapper(module).readValue("{\"name\":\"Ann\",\"age\":30,\"city\":\"Oslo\"}", Person.class);
        assertEquals("Ann", person.name);
        assertEquals(30, person.age);
        assertEquals("Oslo", person.city);

        TransformModule other = new TransformModule();
        other.createTransform(Person.class, PersonBuilder.class)
            .put("name", String.class)
            .build(builder -> new Person("built " + builder.name, 0, null));
        assertEquals("built Bo", mapper(other).readValue("{\"name\":\"Bo\"}", Person.class).name);
    }

    @Test
    public void customAccessors() throws Exception
    {
        TransformModule module = new TransformModule();
        module.createTransform(Item.class)
            .put("upper", String.class, item -> item.name.toUpperCase())
            .put("n", int.class, item -> item.count, (item, n) -> item.count = n * 10);
        ObjectMapper mapper = mapper(module);
        Item item = new Item();
        item.name = "ab";
        item.count = 2;
        assertEquals("{\"upper\":\"AB\",\"n\":2}", mapper.writeValueAsString(item));

        Item read = mapper.readValue("{\"upper\":\"ZZ\",\"n\":4}", Item.class);
        assertNull(read.name);
        assertEquals(40, read.count);
    }

    @Test
    public void genericTypesRoundTrip() throws Exception
    {
        TransformModule module = new TransformModule();
        // The TypeReference keeps the type argument of Box, and the List<Long> reference makes
        // [1,2] read back as Longs, so the list equals Arrays.asList(1L, 2L).
        module.createTransform(new TypeReference<Box<String>>() {})
            .put("value", String.class)
            .put("numbers", new TypeReference<List<Long>>() {});
        ObjectMapper mapper = mapper(module);
        Box<String> box = new Box<>();
        box.value = "v";
        box.numbers = Arrays.asList(1L, 2L);
        String json = mapper.writeValueAsString(box);
        assertEquals("{\"value\":\"v\",\"numbers\":[1,2]}", json);

        Box<String> read = mapper.readValue(json, new TypeReference<Box<String>>() {});
        assertEquals("v", read.value);
        assertEquals(Arrays.asList(1L, 2L), read.numbers);
    }

    @Test
    public void constructorSeesJsonTree() throws Exception
    {
        TransformModule module = new TransformModule();
        module.createTransform(Item.class)
            .put("qty", int.class, "count")
            .constructor((json, codec) -> {
                Item item = new Item();
                item.name = codec.treeToValue(json.get("kind"), String.class) + "/" +
                    codec.treeToValue(json.get("nick"), String.class) + "/" +
                    codec.treeToValue(json.path("nick"), String.class);
                return item;
            });
        Item item = mapper(module).readValue("{\"kind\":\"k\",\"qty\":2}", Item.class);
        assertEquals("k/null/null", item.name);
        assertEquals(2, item.count);

        TransformModule failing = new TransformModule();
        failing.createTransform(Item.class).constructor((json, codec) -> {
            throw new IllegalStateException("boom");
        });
        JsonMappingException ex = assertThrows(JsonMappingException.class,
            () -> mapper(failing).readValue("{}", Item.class));
        // An exception from the constructor callback surfaces as a JsonMappingException whose
        // message names the target class.
        assertTrue(ex.getMessage(), ex.getMessage().contains(Item.class.getName()));
    }

    @Test
    public void subclassesExtendTheirParent() throws Exception
    {
        TransformModule module = new TransformModule();
        Transform<Animal, Animal> animal = module.createTransform(Animal.class)
            .put("name", String.class)
            .put("legs", int.class)
            .constructor((json, codec) -> null == json.get("good") ? new Animal() : new Dog());
        module.createTransform(Dog.class)
            .extend(animal)
            .put("good", boolean.class)
            .put("legs", int.class, dog -> 4);
        ObjectMapper mapper = mapper(module);
        Dog dog = new Dog();
        ((Animal)dog).name = "rex";
        dog.good = true;
        assertEquals("{\"good\":true,\"legs\":4,\"name\":\"rex\"}",
                     mapper.writerFor(Animal.class).writeValueAsString(dog));

        Animal read = mapper.readValue("{\"name\":\"max\",\"good\":true}", Animal.class);
        assertEquals("max", read.name);
        assertTrue(((Dog)read).good);
    }

    @Test
    public void errors() throws Exception
    {
        TransformModule module = new TransformModule();
        Transform<Item, Item> item = module.createTransform(Item.class);
        // A second transform for the same class is rejected.
        assertThrows(DuplicateTransformException.class, () -> module.createTransform(Item.class));
        assertThrows(NoSuchPropertyException.class, () -> item.put("missing", String.class));
        Transform<Person, Item> person = module.createTransform(Person.class, Item.class);
        // Properties resolve against the builder type, and Item has no city.
        assertThrows(NoSuchPropertyException.class, () -> person.put("city", String.class));
        Transform<Dog, Dog> dog = module.createTransform(Dog.class);
        // The raw cast gets past the generic bounds, so the type check happens at runtime in
        // extend.
        assertThrows(IllegalArgumentException.class, () -> dog.extend((Transform)item));

        JsonMappingException ex = assertThrows(JsonMappingException.class,
            () -> mapper(module).readValue("[1]", Item.class));
        // A top-level array fails with a message that names the expected START_OBJECT token.
        assertTrue(ex.getMessage(), ex.getMessage().contains("expected START_OBJECT"));
    }
}
